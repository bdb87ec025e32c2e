/*
 * Reads and writes the fuel_stations and fuel_price_overrides tables of the local database. The
 * sync writes live in the FuelRepository* extension files; this class holds the box query, the
 * active overrides and the statement binders those writes share.
 */
package studio.calvaro.hitchnav.core.data

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import studio.calvaro.hitchnav.core.data.FuelPriceSyncClient.Companion.toApiQueryParam

/**
 * Answers map and voice lookups from the local SQLite database. The box queries seed the database
 * first, keep rows inside a lat/lon rectangle and sort them by squared degree distance from its
 * centre. The internal binders fill prepared statements at fixed slot offsets, so they must match
 * the column order of the sync SQL. Identity takes 9 slots, prices 7 and updated_at 1. The last
 * two helpers take an already open database, which lets sync code run them inside its own
 * transaction.
 */
class FuelRepository(val appDatabase: AppDatabase) {

    /** Stations inside the box, nearest the box centre first, at most [limit] of them. */
    suspend fun queryStationsInBox(
        minLat: Double,
        maxLat: Double,
        minLon: Double,
        maxLon: Double,
        limit: Int = 500,
    ): List<FuelStationRecord> = withContext(Dispatchers.IO) {
        appDatabase.seedIfNeeded()
        // Example: a box of lat -34..-33 and lon 150..151 has its centre at (-33.5, 150.5). A
        // station at (-33.6, 150.7) scores 0.01 + 0.04 = 0.05 and sorts ahead of one scoring 0.1.
        val cLat = (minLat + maxLat) / 2.0
        val cLon = (minLon + maxLon) / 2.0
        val out = ArrayList<FuelStationRecord>()
        // rawQuery takes only string arguments, so every bound number is passed in its toString
        // form.
        appDatabase.openReadable().rawQuery(
            "SELECT id,name,brand,town,address,state,latitude,longitude," +
                "has_caravan_access,caravan_access_verified,has_high_flow_diesel,hf_diesel_verified," +
                "has_toilets,toilets_verified,price_diesel,price_premium_diesel,price_unleaded_91," +
                "price_e10,price_premium_95,price_premium_98,price_lpg,updated_at FROM fuel_stations " +
                "WHERE latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ? " +
                "ORDER BY (latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?) LIMIT ?",
            arrayOf<Any>(minLat, maxLat, minLon, maxLon, cLat, cLat, cLon, cLon, limit).map { it.toString() }.toTypedArray(),
        ).use { c ->
            fun price(i: Int): Double? = if (c.isNull(i)) null else c.getDouble(i)
            while (c.moveToNext()) {
                // A flag counts as true only when its column holds exactly 1, and a NULL price
                // stays null instead of reading as 0.0.
                out += FuelStationRecord(
                    id = c.getString(0), name = c.getString(1), brand = c.getString(2),
                    town = c.getString(3), address = c.getString(4), state = c.getString(5),
                    latitude = c.getDouble(6), longitude = c.getDouble(7),
                    hasCaravanAccess = c.getInt(8) == 1, caravanAccessVerified = c.getInt(9) == 1,
                    hasHighFlowDiesel = c.getInt(10) == 1, hfDieselVerified = c.getInt(11) == 1,
                    hasToilets = c.getInt(12) == 1, toiletsVerified = c.getInt(13) == 1,
                    priceDiesel = price(14), pricePremiumDiesel = price(15), priceUnleaded91 = price(16),
                    priceE10 = price(17), pricePremium95 = price(18), pricePremium98 = price(19),
                    priceLpg = price(20), updatedAt = c.getLong(21),
                )
            }
        }
        out
    }

    /** Overrides that have not expired yet. */
    suspend fun getActiveOverrides(nowMs: Long = System.currentTimeMillis()): List<FuelPriceOverrideEntity> =
        withContext(Dispatchers.IO) {
            appDatabase.seedIfNeeded()
            val out = ArrayList<FuelPriceOverrideEntity>()
            // The expiry test is strict, so an override that expires exactly at nowMs is left out.
            // The oldest report comes first, so later entries are the newer ones.
            appDatabase.openReadable().rawQuery(
                "SELECT id,station_id,fuel_type,price_cents,reported_at,expires_at,sync_status " +
                    "FROM fuel_price_overrides WHERE expires_at > ? ORDER BY reported_at",
                arrayOf(nowMs.toString()),
            ).use { c ->
                while (c.moveToNext()) {
                    out += FuelPriceOverrideEntity(
                        c.getString(0), c.getString(1), c.getString(2), c.getDouble(3),
                        c.getLong(4), c.getLong(5), c.getString(6),
                    )
                }
            }
            out
        }

    /** Stores a driver's price report; a new report for the same station and fuel replaces it. */
    suspend fun saveOverride(entry: FuelPriceOverrideEntity) = withContext(Dispatchers.IO) {
        // INSERT OR REPLACE deletes any row that clashes on a primary or unique key and then
        // inserts the new one. A resubmission with the same id overwrites the earlier report.
        appDatabase.openWritable().execSQL(
            "INSERT OR REPLACE INTO fuel_price_overrides" +
                "(id,station_id,fuel_type,price_cents,reported_at,expires_at,sync_status) VALUES(?,?,?,?,?,?,?)",
            arrayOf<Any>(
                entry.id, entry.stationId, entry.fuelType, entry.priceCents,
                entry.reportedAt, entry.expiresAt, entry.syncStatus,
            ),
        )
    }

    /** EV chargers inside the box, nearest the box centre first. */
    suspend fun queryEvChargersInBox(
        minLat: Double,
        maxLat: Double,
        minLon: Double,
        maxLon: Double,
    ): List<EvChargerRecord> = withContext(Dispatchers.IO) {
        appDatabase.seedIfNeeded()
        val cLat = (minLat + maxLat) / 2.0
        val cLon = (minLon + maxLon) / 2.0
        val out = ArrayList<EvChargerRecord>()
        // Unlike the station query, this one has no row limit, so a large box returns every
        // charger inside it.
        appDatabase.openReadable().rawQuery(
            "SELECT id,name,operator,address,latitude,longitude FROM ev_chargers " +
                "WHERE latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ? " +
                "ORDER BY (latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?)",
            arrayOf<Any>(minLat, maxLat, minLon, maxLon, cLat, cLat, cLon, cLon).map { it.toString() }.toTypedArray(),
        ).use { c ->
            while (c.moveToNext()) {
                out += EvChargerRecord(
                    c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getDouble(4), c.getDouble(5),
                )
            }
        }
        out
    }

    /** Binds a price, or NULL when there is none. */
    internal fun bindOptTo(stmt: SQLiteStatement, index: Int, value: Double?) {
        // NaN is bound as NULL as well, so a gap in a feed never reaches the table as a number.
        if (value == null || value.isNaN()) stmt.bindNull(index) else stmt.bindDouble(index, value)
    }

    /** Binds the seven grade prices from a feed map keyed by grade code, from [start] on. */
    internal fun bindGrades(stmt: SQLiteStatement, start: Int, prices: Map<String, Double>) {
        // Slots follow FuelType declaration order, one per entry, starting at start. Feed keys
        // match grade codes case-insensitively, and a grade missing from the map binds NULL.
        FuelType.entries.forEachIndexed { i, type ->
            val code = type.toApiQueryParam()
            val value = prices.entries.firstOrNull { it.key.equals(code, ignoreCase = true) }?.value
            bindOptTo(stmt, start + i, value)
        }
    }

    /** Binds name, brand, town, address, state and the two coordinate flag/value pairs (9 slots). */
    internal fun bindDirectoryIdentity(stmt: SQLiteStatement, start: Int, e: NationwideDirectoryEntry, hasCoords: Boolean) {
        bindIdentity(stmt, start, e.name, e.brand, e.town, e.address, e.state, hasCoords, e.latitude, e.longitude)
    }

    /** Binds the identity (9 slots), the seven prices and updated_at: 17 slots from [start]. */
    internal fun bindIdentityAndPrices(stmt: SQLiteStatement, start: Int, r: FuelStationRecord, hasCoords: Boolean, nowMs: Long) {
        // Example: with start = 2, identity fills slots 2 to 10, the prices in the listed order
        // fill 11 to 17, and updated_at goes in 18.
        bindIdentity(stmt, start, r.name, r.brand, r.town, r.address, r.state, hasCoords, r.latitude, r.longitude)
        listOf(r.priceDiesel, r.pricePremiumDiesel, r.priceUnleaded91, r.priceE10, r.pricePremium95, r.pricePremium98, r.priceLpg)
            .forEachIndexed { i, p -> bindOptTo(stmt, start + 9 + i, p) }
        stmt.bindLong(start + 16, nowMs)
    }

    private fun bindIdentity(
        stmt: SQLiteStatement, start: Int, name: String, brand: String, town: String, address: String,
        state: String, hasCoords: Boolean, lat: Double, lon: Double,
    ) {
        // SQLite bind indexes start at 1, so start must be at least 1.
        listOf(name, brand, town, address, state).forEachIndexed { i, s -> stmt.bindString(start + i, s) }
        // The has-coordinates flag is bound twice, once before latitude and once before longitude.
        // Without coordinates, both values are written as 0.0.
        stmt.bindLong(start + 5, if (hasCoords) 1 else 0)
        stmt.bindDouble(start + 6, if (hasCoords) lat else 0.0)
        stmt.bindLong(start + 7, if (hasCoords) 1 else 0)
        stmt.bindDouble(start + 8, if (hasCoords) lon else 0.0)
    }

    /** Bundled stations within the merge distance's box around a live station's site. */
    internal fun readBundledCandidatesNear(db: SQLiteDatabase, lat: Double, lon: Double): List<FuelStationRebrandSync.Candidate> {
        // The deltas turn MAX_MERGE_KM into degrees at this latitude, so candidates come from a
        // rectangle rather than a circle. Its bounds go in the order min lat, max lat, min lon,
        // max lon.
        val (dLat, dLon) = FuelPriceSyncClient.latLonDeltas(FuelStationRebrandSync.MAX_MERGE_KM, lat)
        val out = ArrayList<FuelStationRebrandSync.Candidate>()
        db.rawQuery(
            FuelStationRebrandSync.CANDIDATE_QUERY_SQL,
            arrayOf(lat - dLat, lat + dLat, lon - dLon, lon + dLon).map { it.toString() }.toTypedArray(),
        ).use { c ->
            while (c.moveToNext()) out += FuelStationRebrandSync.Candidate(c.getString(0), c.getDouble(1), c.getDouble(2))
        }
        return out
    }

    /** Deletes the live statutory stations that the full directory snapshot no longer lists. */
    internal fun pruneRetiredStatutoryIds(db: SQLiteDatabase, keepIds: Set<String>) {
        val existing = ArrayList<String>()
        // All live ids are read and the cursor is closed before any delete runs.
        db.rawQuery(FuelStationRebrandSync.SELECT_LIVE_STATUTORY_IDS_SQL, null).use { c ->
            while (c.moveToNext()) existing += c.getString(0)
        }
        // Chunks of 500 keep each statement's placeholders within SQLite's bound-parameter limit.
        // For example, 1,203 retired ids are removed in three statements of 500, 500 and 203.
        FuelStationRebrandSync.retiredStatutoryIds(existing, keepIds).chunked(500).forEach { chunk ->
            db.execSQL(FuelStationRebrandSync.buildDeleteByIdsSql(chunk.size), chunk.toTypedArray())
        }
    }
}
