/*
 * Reads and edits map points of interest for several layers kept in local SQLite tables, plus a
 * separate touring database that holds supply points. Each public suspend method switches to the
 * IO dispatcher and calls seedIfNeeded before it asks appDatabase for a handle. It then routes on
 * MapLayerKind to a bounding-box or town query for that layer. Every query hands its rows to a
 * layer-specific cursor reader, which turns fixed column positions into MapPoiItem titles,
 * subtitles, tags and subtypes. Voice search combines touring lookups, town matches and widening
 * rings around the user, attaches haversine distances and sorts; edits write the layer's table and
 * may push an override through HitchnavApiSyncClient.
 */
package studio.calvaro.hitchnav.core.data

import android.database.sqlite.SQLiteDatabase
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps no state besides appDatabase and asks it for a readable or writable handle inside every
 * call, so methods do not share a database handle.
 */
class MapPoiRepository(private val appDatabase: AppDatabase) {
    /**
     * Returns one list per enabled layer, with at most perLayerLimit items each. Keys keep the
     * iteration order of enabledLayers because the result is a LinkedHashMap. preferredFuelType
     * only changes which price the FUEL layer shows.
     */
    suspend fun queryLayersInBounds(
        enabledLayers: Set<MapLayerKind>,
        bounds: MapBounds,
        perLayerLimit: Int = 220,
        preferredFuelType: FuelType = FuelType.DIESEL
    ): Map<MapLayerKind, List<MapPoiItem>> = withContext(Dispatchers.IO) {
        // An empty layer set returns before seeding or opening the database.
        if (enabledLayers.isEmpty()) return@withContext emptyMap()
        appDatabase.seedIfNeeded()
        val db = appDatabase.openReadable()
        val result = LinkedHashMap<MapLayerKind, List<MapPoiItem>>(enabledLayers.size)
        for (layer in enabledLayers) {
            result[layer] = when (layer) {
                MapLayerKind.FUEL -> queryFuelInBounds(db, bounds, perLayerLimit, preferredFuelType)
                MapLayerKind.DUMP_WATER -> queryDumpWaterInBounds(db, bounds, perLayerLimit)
                MapLayerKind.CAMPS -> queryCampsInBounds(db, bounds, perLayerLimit)
                MapLayerKind.HAZARDS -> queryHazardsInBounds(db, bounds, perLayerLimit)
                MapLayerKind.EV_CHARGERS -> queryEvInBounds(db, bounds, perLayerLimit)
                MapLayerKind.SUPPLIES -> {
                    // SUPPLIES does not use db at all; it asks the touring database for the
                    // categories that touringCategoriesFor returns when no category is given.
                    TouringPoiDatabase.getInstance(appDatabase.contextForAssets)
                        .queryCategoriesInBounds(
                            SupplyCategoryFilter.touringCategoriesFor(null),
                            bounds,
                            perLayerLimit
                        )
                }
            }
        }
        result
    }

    /**
     * Voice search runs in stages. SUPPLIES, and CAMPS with category PUB_STAY, try the touring
     * database first. Otherwise town matches are optionally merged with a small ring around the
     * user, or replaced by wider rings when nothing matched. Distances are attached only when both
     * user coordinates are given, then the results are sorted and cut to limit.
     */
    suspend fun searchForVoice(
        layer: MapLayerKind,
        town: String? = null,
        category: String? = null,
        brand: String? = null,
        query: String? = null,
        userLat: Double? = null,
        userLon: Double? = null,
        limit: Int = 30
    ): List<MapPoiItem> = withContext(Dispatchers.IO) {
        appDatabase.seedIfNeeded()
        val db = appDatabase.openReadable()
        // A town that is blank after trimming becomes null, so no town query runs.
        val safeTown = town?.trim()?.takeIf { it.isNotEmpty() }
        // The normalized category is kept only for SUPPLIES and CAMPS. The raw category is still
        // passed to queryByTown and queryLayerInDelta, where it only narrows DUMP_WATER.
        val safeCategory = when (layer) {
            MapLayerKind.SUPPLIES,
            MapLayerKind.CAMPS -> SupplyCategoryFilter.normalizeCategory(category)
            else -> null
        }
        // Other layers always get a null safeCategory, so only SUPPLIES or a CAMPS search
        // normalized to PUB_STAY can reach the touring database.
        val touringCategories = when {
            layer == MapLayerKind.SUPPLIES -> SupplyCategoryFilter.touringCategoriesFor(safeCategory)
            safeCategory == "PUB_STAY" -> SupplyCategoryFilter.touringCategoriesFor(
                safeCategory
            )
            else -> emptySet()
        }
        if (touringCategories.isNotEmpty()) {
            val touringDb = TouringPoiDatabase.getInstance(appDatabase.contextForAssets)
            val touringResults = touringDb.searchByCategories(
                categories = touringCategories,
                town = safeTown,
                brand = brand,
                query = query,
                userLat = userLat,
                userLon = userLon,
                limit = limit
            )
            // SUPPLIES returns touring results even when they are empty. A PUB_STAY camp search
            // falls through to the local camp table only when touring found nothing. Results
            // returned here skip the distance step and sort below.
            if (layer == MapLayerKind.SUPPLIES || touringResults.isNotEmpty()) {
                return@withContext touringResults
            }
        }
        // Without a town this stays empty, so with no user position either the search yields an
        // empty list.
        val townBounds = if (safeTown != null) {
            queryByTown(db, layer, safeTown, category, brand, query, userLat, userLon, limit)
        } else {
            emptyList()
        }
        // Without both user coordinates, town matches come back with whatever distanceKm the
        // readers set, and they sort last under the MAX_VALUE fallback.
        val results = if (userLat != null && userLon != null) {
            var nearby: List<MapPoiItem> = townBounds
            if (safeTown != null && nearby.isNotEmpty()) {
                // A town hit is topped up with a 0.25° ring of up to 80 nearby items. distinctBy
                // keeps the first occurrence, so a town match wins over the same id from the ring.
                val closeRing = queryLayerInDelta(db, layer, userLat, userLon, 0.25, category, brand, query, 80)
                if (closeRing.isNotEmpty()) nearby = (nearby + closeRing).distinctBy { it.id }
            }
            // The rings only widen while nothing has been found: 1.1° with up to 120 items, then
            // 2.25° with up to 160.
            if (nearby.isEmpty()) nearby = queryLayerInDelta(db, layer, userLat, userLon, 1.1, category, brand, query, 120)
            if (nearby.isEmpty()) nearby = queryLayerInDelta(db, layer, userLat, userLon, 2.25, category, brand, query, 160)
            // Every candidate gets its great-circle distance from the user, which is the last sort
            // key below.
            nearby.map { it.copy(distanceKm = haversineKm(userLat, userLon, it.latitude, it.longitude)) }
        } else {
            townBounds
        }
        (if (layer == MapLayerKind.SUPPLIES) {
            // Sort keys in order: brand matches first when a brand is given, then non-hardware
            // before hardware but only when no category was asked for, then nearest. take(limit)
            // runs after sorting, so the nearest matches are the ones kept.
            results.sortedWith(
                compareBy<MapPoiItem>(
                    {
                        if (!brand.isNullOrBlank() &&
                            SupplyCategoryFilter.matchesBrand(
                                it.title,
                                it.subtitle,
                                it.tags,
                                brand
                            )
                        ) 0 else 1
                    },
                    { if (safeCategory == null && SupplyCategoryFilter.isHardware(it.title, it.subtitle, it.subtype, it.tags)) 1 else 0 },
                    { it.distanceKm ?: Double.MAX_VALUE }
                )
            )
        } else {
            // Items without a distance sort after every measured one.
            results.sortedBy { it.distanceKm ?: Double.MAX_VALUE }
        }).take(limit)
    }

    /**
     * Searches a box centred on the user that spans latDelta degrees of latitude each way.
     * category and query only narrow DUMP_WATER, brand only narrows FUEL, and SUPPLIES always
     * yields nothing here.
     */
    private fun queryLayerInDelta(
        db: SQLiteDatabase,
        layer: MapLayerKind,
        userLat: Double,
        userLon: Double,
        latDelta: Double,
        category: String?,
        brand: String?,
        query: String?,
        limit: Int
    ): List<MapPoiItem> {
        // Longitude degrees shrink with cos(latitude), so the box is widened by 1/cos. The clamp
        // caps the widening at 4×. At latitude -30°, cos is about 0.866, so a 1.1 latDelta gives a
        // lonDelta near 1.27.
        val lonDelta = latDelta / cos(Math.toRadians(userLat)).coerceAtLeast(0.25)
        val delta = MapBounds(
            northLat = userLat + latDelta,
            southLat = userLat - latDelta,
            eastLon = userLon + lonDelta,
            westLon = userLon - lonDelta
        )
        return when (layer) {
            // The brand filter runs after the SQL LIMIT, so a brand search can return fewer than
            // limit items even when more matching stations lie in the box. Prices use the default
            // DIESEL preference.
            MapLayerKind.FUEL -> queryFuelInBounds(db, delta, limit).filter {
                brand.isNullOrBlank() || it.subtitle.contains(brand, true) || it.title.contains(brand, true)
            }
            MapLayerKind.DUMP_WATER -> queryDumpWaterInBounds(db, delta, limit, category, query)
            MapLayerKind.CAMPS -> queryCampsInBounds(db, delta, limit)
            MapLayerKind.HAZARDS -> queryHazardsInBounds(db, delta, limit)
            MapLayerKind.EV_CHARGERS -> queryEvInBounds(db, delta, limit)
            MapLayerKind.SUPPLIES -> emptyList()
        }
    }

    /**
     * Returns true only when a stored row was actually changed. amenitiesJson never reaches the
     * local tables; it is only forwarded to the sync override.
     */
    suspend fun updatePoiPositionAndDetails(
        poi: MapPoiItem,
        newTitle: String = poi.title,
        newLat: Double = poi.latitude,
        newLon: Double = poi.longitude,
        newAmenitiesCsv: String? = null,
        amenitiesJson: String = "{}",
        notes: String? = null
    ): Boolean = withContext(Dispatchers.IO) {
        // Every query here excludes rows with latitude 0.0, so a point moved there would vanish
        // from the map. Such edits, and non-finite coordinates, are refused with false.
        if (!newLat.isFinite() || !newLon.isFinite() || newLat == 0.0) return@withContext false
        appDatabase.seedIfNeeded()
        // A blank new title keeps the current title instead of clearing it.
        val nameValue = newTitle.trim().ifBlank { poi.title }
        // Supply points live in the touring database. Their override is pushed only after that
        // update reports success.
        if (poi.layer == MapLayerKind.SUPPLIES) {
            val updated = TouringPoiDatabase.getInstance(appDatabase.contextForAssets).updatePoiPositionAndDetails(
                poiId = poi.id,
                newTitle = nameValue,
                newLat = newLat,
                newLon = newLon,
                notes = notes
            )
            if (updated) {
                HitchnavApiSyncClient.recordAndPushPoiOverride(
                    appDatabase = appDatabase,
                    poiId = poi.id,
                    poiType = HitchnavApiSyncClient.mapLayerToWirePoiType(poi.layer),
                    name = nameValue,
                    lat = newLat,
                    lon = newLon,
                    amenitiesJson = amenitiesJson,
                    notes = notes
                )
            }
            return@withContext updated
        }
        val db = appDatabase.openWritable()
        // SUPPLIES has already returned above; its branch here only completes the when.
        val table = when (poi.layer) {
            MapLayerKind.FUEL -> "fuel_stations"
            MapLayerKind.DUMP_WATER -> "dump_water_points"
            MapLayerKind.CAMPS -> "rv_parking_spots"
            MapLayerKind.HAZARDS -> "hazard_pins"
            MapLayerKind.EV_CHARGERS -> "ev_chargers"
            MapLayerKind.SUPPLIES -> return@withContext false
        }
        val values = android.content.ContentValues().apply {
            // The hazard table names its label column title; the other tables use name.
            put(if (poi.layer == MapLayerKind.HAZARDS) "title" else "name", nameValue)
            put("latitude", newLat)
            put("longitude", newLon)
            // Only hazards get a fresh updated_at, which moves an edited pin toward the front of
            // the updated_at DESC ordering in queryHazardsInBounds.
            if (poi.layer == MapLayerKind.HAZARDS) put("updated_at", System.currentTimeMillis())
            // For camps, a null amenity list leaves the stored value untouched, while an empty
            // string clears it. Blank notes never overwrite the description.
            if (poi.layer == MapLayerKind.CAMPS && newAmenitiesCsv != null) {
                put("amenities_csv", newAmenitiesCsv.trim())
            }
            if (poi.layer == MapLayerKind.CAMPS && !notes.isNullOrBlank()) {
                put("description", notes.trim())
            }
        }
        // Matches by id only; zero affected rows means the id is not in that table, and the method
        // returns false.
        val updated = db.update(table, values, "id = ?", arrayOf(poi.id)) > 0
        // Hazard edits stay local and are never sent as overrides.
        if (updated && poi.layer != MapLayerKind.HAZARDS) {
            HitchnavApiSyncClient.recordAndPushPoiOverride(
                appDatabase = appDatabase,
                poiId = poi.id,
                poiType = HitchnavApiSyncClient.mapLayerToWirePoiType(poi.layer),
                name = nameValue,
                lat = newLat,
                lon = newLon,
                amenitiesJson = amenitiesJson,
                notes = notes
            )
        }
        updated
    }

    /**
     * Writes the pin with CONFLICT_REPLACE, so a record whose id already exists overwrites the old
     * row. The returned item is built from the record itself, not read back from the table.
     */
    suspend fun insertHazardPin(record: HazardPinRecord): MapPoiItem = withContext(Dispatchers.IO) {
        appDatabase.seedIfNeeded()
        val db = appDatabase.openWritable()
        val values = android.content.ContentValues().apply {
            put("id", record.id)
            // A blank title falls back to the category label.
            put("title", record.title.trim().ifBlank { record.category.label })
            put("category", record.category.code)
            put("latitude", record.latitude)
            put("longitude", record.longitude)
            // A clearance that is null, zero or negative is stored as NULL, which
            // readHazardsCursor reads back as no clearance.
            if (record.clearanceMeters != null && record.clearanceMeters > 0.0) {
                put("clearance_meters", record.clearanceMeters)
            } else {
                putNull("clearance_meters")
            }
            put("updated_at", record.updatedAt)
        }
        db.insertWithOnConflict("hazard_pins", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        record.toMapPoiItem()
    }

    /**
     * Any layer other than DUMP_WATER is stored as a CAMPS row in rv_parking_spots. Ids get a
     * "user-" prefix plus a random UUID, so the replace-on-conflict insert practically always adds
     * a new row.
     */
    suspend fun insertLocalCampOrUtilityPin(
        title: String,
        layer: MapLayerKind,
        lat: Double,
        lon: Double,
        notes: String = "",
        hasDump: Boolean = false,
        hasWater: Boolean = true
    ): MapPoiItem = withContext(Dispatchers.IO) {
        appDatabase.seedIfNeeded()
        val db = appDatabase.openWritable()
        // Default titles depend on the layer when the given title is blank.
        val pinTitle = title.trim().ifBlank { if (layer == MapLayerKind.DUMP_WATER) "Water / Dump Point" else "Camp Note" }
        val id = "user-${java.util.UUID.randomUUID()}"
        if (layer == MapLayerKind.DUMP_WATER) {
            val values = android.content.ContentValues().apply {
                // The notes go into the town column, trimmed and cut to 60 characters. The
                // returned subtitle uses the full trimmed notes.
                put("id", id); put("name", pinTitle); put("town", notes.trim().take(60)); put("state", "")
                put("latitude", lat); put("longitude", lon); put("has_dump_point", if (hasDump) 1 else 0)
                put("has_potable_water", if (hasWater) 1 else 0)
            }
            db.insertWithOnConflict("dump_water_points", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            // Same mapping as readDumpWaterCursor: a pin with neither dump nor water still gets
            // "water".
            val subtype = if (hasDump && hasWater) "both" else if (hasDump) "dump" else "water"
            return@withContext MapPoiItem(id, MapLayerKind.DUMP_WATER, pinTitle, notes.trim().ifBlank { "Local Utility Pin" }, "", "", lat, lon, listOfNotNull(if (hasDump) "Dump point" else null, if (hasWater) "Drinking water" else null), subtype)
        }
        val values = android.content.ContentValues().apply {
            put("id", id); put("name", pinTitle); put("town", ""); put("state", ""); put("latitude", lat); put("longitude", lon)
            // The parking_type CAMP_NOTE is not one of the types readCampsCursor maps, so reads
            // give it subtype "camp" and subtitle "Camp note". The empty amenities produce no
            // tags.
            put("parking_type", "CAMP_NOTE"); put("max_length_meters", 0.0); put("amenities_csv", ""); put("description", notes.trim()); put("fee_type", "")
        }
        db.insertWithOnConflict("rv_parking_spots", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        MapPoiItem(id, MapLayerKind.CAMPS, pinTitle, notes.trim().ifBlank { "Local Camp Note" }, "", "", lat, lon, subtype = "camp")
    }

    /**
     * Finds rows whose town or name contains the text. Hazards match on title or category, and EV
     * chargers match on address or name. When an anchor is given, the match is also limited to a
     * 0.65° box around it. SUPPLIES always yields nothing.
     */
    private fun queryByTown(
        db: SQLiteDatabase,
        layer: MapLayerKind,
        town: String,
        category: String?,
        brand: String?,
        query: String?,
        anchorLat: Double?,
        anchorLon: Double?,
        limit: Int
    ): List<MapPoiItem> {
        // Wrapped for a substring LIKE match, which SQLite compares case-insensitively for ASCII
        // letters.
        val townLike = "%$town%"
        val townBox = if (anchorLat != null && anchorLon != null &&
            anchorLat.isFinite() && anchorLon.isFinite()
        ) {
            val latDelta = 0.65
            // Same longitude widening as queryLayerInDelta. At latitude -30°, 0.65 becomes a
            // lonDelta of about 0.75.
            val lonDelta = latDelta / kotlin.math.cos(Math.toRadians(anchorLat)).coerceAtLeast(0.25)
            " AND latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ?" to arrayOf(
                (anchorLat - latDelta).toString(),
                (anchorLat + latDelta).toString(),
                (anchorLon - lonDelta).toString(),
                (anchorLon + lonDelta).toString()
            )
        } else {
            "" to emptyArray<String>()
        }
        return when (layer) {
            MapLayerKind.FUEL -> readFuelCursor(db, """
                    SELECT id,name,brand,town,state,latitude,longitude,has_caravan_access,has_high_flow_diesel,has_toilets,
                           price_diesel,price_premium_diesel,price_unleaded_91,price_e10,price_premium_95,price_premium_98,price_lpg,
                           caravan_access_verified,hf_diesel_verified,toilets_verified
                    FROM fuel_stations WHERE latitude != 0.0 AND (town LIKE ? OR name LIKE ?)${townBox.first} LIMIT ?
                """.trimIndent(), townArgs(townBox.second, limit, townLike, townLike)).filter {
                // The brand filter runs after LIMIT, as in queryLayerInDelta.
                brand.isNullOrBlank() || it.subtitle.contains(brand, true) || it.title.contains(brand, true)
            }
            // dumpWaterFilterClause adds no placeholders, so inserting it before the LIKE clause
            // keeps the argument order from townArgs valid.
            MapLayerKind.DUMP_WATER -> readDumpWaterCursor(db, """
                    SELECT id,name,town,state,latitude,longitude,has_dump_point,has_potable_water,key_required,payment_required
                    FROM dump_water_points WHERE latitude != 0.0${dumpWaterFilterClause(category, query)} AND (town LIKE ? OR name LIKE ?)${townBox.first} LIMIT ?
                """.trimIndent(), townArgs(townBox.second, limit, townLike, townLike))
            MapLayerKind.CAMPS -> readCampsCursor(db, """
                    SELECT id,name,town,state,latitude,longitude,parking_type,max_length_meters,amenities_csv,fee_type,fee_status
                    FROM rv_parking_spots WHERE latitude != 0.0 AND (town LIKE ? OR name LIKE ?)${townBox.first} LIMIT ?
                """.trimIndent(), townArgs(townBox.second, limit, townLike, townLike))
            MapLayerKind.HAZARDS -> readHazardsCursor(db, """
                    SELECT id,title,category,latitude,longitude,clearance_meters,updated_at
                    FROM hazard_pins WHERE latitude != 0.0 AND (title LIKE ? OR category LIKE ?)${townBox.first} LIMIT ?
                """.trimIndent(), townArgs(townBox.second, limit, townLike, townLike))
            MapLayerKind.EV_CHARGERS -> readEvCursor(db, """
                    SELECT id,name,operator,address,latitude,longitude
                    FROM ev_chargers WHERE latitude != 0.0 AND (address LIKE ? OR name LIKE ?)${townBox.first} LIMIT ?
                """.trimIndent(), townArgs(townBox.second, limit, townLike, townLike))
            MapLayerKind.SUPPLIES -> emptyList()
        }
    }

    /**
     * Builds arguments in placeholder order: the LIKE values, then the box bounds if any, then
     * LIMIT. With an anchor that is 2 + 4 + 1 = 7 arguments; without one it is 3.
     */
    private fun townArgs(baseArgs: Array<String>, limit: Int, vararg firstArgs: String): Array<String> =
        arrayOf(*firstArgs, *baseArgs, limit.toString())

    /**
     * Passes an item when the category normalizes to null or SupplyCategoryFilter.matches accepts
     * it, and the query is blank or appears in the title or subtitle, ignoring case.
     */
    private fun matchesSupplyFilter(
        item: MapPoiItem,
        category: String?,
        brand: String?,
        query: String?
    ): Boolean {
        val safeCategory = SupplyCategoryFilter.normalizeCategory(category)
        if (safeCategory != null) {
            if (!SupplyCategoryFilter.matches(
                    item.title,
                    item.subtitle,
                    item.subtype,
                    item.tags,
                    safeCategory
                )
            ) {
                return false
            }
        }
        return query.isNullOrBlank() ||
            item.title.contains(query, ignoreCase = true) ||
            item.subtitle.contains(query, ignoreCase = true)
    }

    /**
     * The fuel bounds query returns the same 20 columns as the town query, so readFuelCursor's
     * fixed positions fit both.
     */
    private fun queryFuelInBounds(db: SQLiteDatabase, b: MapBounds, limit: Int, preferredFuelType: FuelType = FuelType.DIESEL): List<MapPoiItem> = readFuelCursor(db, """
            SELECT id,name,brand,town,state,latitude,longitude,has_caravan_access,has_high_flow_diesel,has_toilets,
                   price_diesel,price_premium_diesel,price_unleaded_91,price_e10,price_premium_95,price_premium_98,price_lpg,
                   caravan_access_verified,hf_diesel_verified,toilets_verified
            FROM fuel_stations
            WHERE latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ? AND latitude != 0.0
            LIMIT ?
        """.trimIndent(), boundsArgs(b, limit), preferredFuelType)

    private fun queryDumpWaterInBounds(db: SQLiteDatabase, b: MapBounds, limit: Int, category: String? = null, query: String? = null): List<MapPoiItem> = readDumpWaterCursor(db, """
            SELECT id,name,town,state,latitude,longitude,has_dump_point,has_potable_water,key_required,payment_required
            FROM dump_water_points
            WHERE latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ? AND latitude != 0.0${dumpWaterFilterClause(category, query)}
            LIMIT ?
            """.trimIndent(), boundsArgs(b, limit))

    /**
     * Turns a category or spoken query into an extra SQL condition. Because && binds tighter than
     * ||, the category "dump" gives " AND has_dump_point = 1". The query "water and dump" sets
     * neither flag. Category "dump" with query "water" sets both. The last two cases add no
     * filter.
     */
    private fun dumpWaterFilterClause(category: String?, query: String?): String {
        val normalizedCategory = category?.trim()?.lowercase().orEmpty()
        val normalizedQuery = query?.trim()?.lowercase().orEmpty()
        val wantsDump = normalizedCategory in setOf("dump_point", "dump") || "dump" in normalizedQuery && "water" !in normalizedQuery
        val wantsWater = normalizedCategory in setOf("water", "potable_water", "water_point") || "water" in normalizedQuery && "dump" !in normalizedQuery
        return when {
            wantsDump && !wantsWater -> " AND has_dump_point = 1"
            wantsWater && !wantsDump -> " AND has_potable_water = 1"
            else -> ""
        }
    }

    private fun queryCampsInBounds(db: SQLiteDatabase, b: MapBounds, limit: Int): List<MapPoiItem> = readCampsCursor(db, """
            SELECT id,name,town,state,latitude,longitude,parking_type,max_length_meters,amenities_csv,fee_type,fee_status
            FROM rv_parking_spots
            WHERE latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ? AND latitude != 0.0
            LIMIT ?
        """.trimIndent(), boundsArgs(b, limit))

    /**
     * Only hazards are ordered, newest first, before LIMIT applies. The other bounds queries keep
     * whatever rows SQLite returns first.
     */
    private fun queryHazardsInBounds(db: SQLiteDatabase, b: MapBounds, limit: Int): List<MapPoiItem> = readHazardsCursor(db, """
            SELECT id,title,category,latitude,longitude,clearance_meters,updated_at
            FROM hazard_pins
            WHERE latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ? AND latitude != 0.0
            ORDER BY updated_at DESC
            LIMIT ?
        """.trimIndent(), boundsArgs(b, limit))

    /**
     * Column positions follow the SELECT order: 5 is the nullable clearance and 6 is updated_at.
     */
    private fun readHazardsCursor(db: SQLiteDatabase, sql: String, args: Array<String>): List<MapPoiItem> {
        val out = mutableListOf<MapPoiItem>()
        db.rawQuery(sql, args).use { c ->
            while (c.moveToNext()) {
                val clearance = if (c.isNull(5)) null else c.getDouble(5)
                out += HazardPinRecord(
                    c.getString(0),
                    c.getString(1).orEmpty(),
                    HazardPinCategory.fromCode(c.getString(2)),
                    c.getDouble(3),
                    c.getDouble(4),
                    clearance,
                    c.getLong(6)
                ).toMapPoiItem()
            }
        }
        return out
    }

    private fun queryEvInBounds(db: SQLiteDatabase, b: MapBounds, limit: Int): List<MapPoiItem> = readEvCursor(db, """
            SELECT id,name,operator,address,latitude,longitude
            FROM ev_chargers
            WHERE latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ? AND latitude != 0.0
            LIMIT ?
        """.trimIndent(), boundsArgs(b, limit))

    /**
     * The order south, north, west, east, limit matches the two BETWEEN pairs and the LIMIT
     * placeholder in every bounds query.
     */
    private fun boundsArgs(b: MapBounds, limit: Int): Array<String> = arrayOf(
        b.southLat.toString(),
        b.northLat.toString(),
        b.westLon.toString(),
        b.eastLon.toString(),
        limit.toString()
    )

    /**
     * The columnCount guards make columns 10 to 19 optional, so a SELECT ending after column 9
     * yields items with no price and no verified amenity tags.
     */
    private fun readFuelCursor(db: SQLiteDatabase, sql: String, args: Array<String>, preferredFuelType: FuelType = FuelType.DIESEL): List<MapPoiItem> {
        val out = mutableListOf<MapPoiItem>()
        db.rawQuery(sql, args).use { c ->
            while (c.moveToNext()) {
                val brand = c.getString(2).orEmpty()
                val diesel = if (c.columnCount > 10 && !c.isNull(10)) c.getDouble(10) else null
                val pDiesel = if (c.columnCount > 11 && !c.isNull(11)) c.getDouble(11) else null
                val u91 = if (c.columnCount > 12 && !c.isNull(12)) c.getDouble(12) else null
                val e10 = if (c.columnCount > 13 && !c.isNull(13)) c.getDouble(13) else null
                val p95 = if (c.columnCount > 14 && !c.isNull(14)) c.getDouble(14) else null
                val p98 = if (c.columnCount > 15 && !c.isNull(15)) c.getDouble(15) else null
                val lpg = if (c.columnCount > 16 && !c.isNull(16)) c.getDouble(16) else null
                // Falls back along related fuels. For example, LPG with no LPG price but diesel at
                // 189.9 shows 189.9.
                val price = when (preferredFuelType) {
                    FuelType.DIESEL -> diesel ?: pDiesel ?: u91
                    FuelType.PREMIUM_DIESEL -> pDiesel ?: diesel ?: u91
                    FuelType.UNLEADED_91 -> u91 ?: e10 ?: diesel
                    FuelType.E10 -> e10 ?: u91 ?: diesel
                    FuelType.PREMIUM_95 -> p95 ?: p98 ?: u91
                    FuelType.PREMIUM_98 -> p98 ?: p95 ?: u91
                    FuelType.LPG -> lpg ?: diesel ?: u91
                }?.takeIf { it > 50.0 }
                // An amenity tag needs both its flag (columns 7 to 9) and its matching verified
                // flag to equal 1.
                val caravanOk = c.columnCount > 17 && !c.isNull(17) && c.getInt(17) == 1
                val hfOk = c.columnCount > 18 && !c.isNull(18) && c.getInt(18) == 1
                val toiletsOk = c.columnCount > 19 && !c.isNull(19) && c.getInt(19) == 1
                val tags = listOfNotNull(
                    price?.let { String.format(Locale.US, "%.1f c/L", it) },
                    if (c.getInt(7) == 1 && caravanOk) "Caravan access" else null,
                    if (c.getInt(8) == 1 && hfOk) "High-flow diesel" else null,
                    if (c.getInt(9) == 1 && toiletsOk) "Toilets" else null
                )
                // The title falls back from name to brand to "Fuel Station", and the subtitle from
                // brand to "Service Station".
                out += MapPoiItem(c.getString(0), MapLayerKind.FUEL, c.getString(1).ifBlank { brand.ifBlank { "Fuel Station" } }, brand.ifBlank { "Service Station" }, c.getString(3).orEmpty(), c.getString(4).orEmpty(), c.getDouble(5), c.getDouble(6), tags, "fuel", fuelPriceCents = price)
            }
        }
        return out
    }
    /**
     * Builds the subtitle by joining the tags with " • ", so the point's features show directly
     * under its name. "RV Utility" appears only when no flag is set.
     */
    private fun readDumpWaterCursor(db: SQLiteDatabase, sql: String, args: Array<String>): List<MapPoiItem> {
        val out = mutableListOf<MapPoiItem>()
        db.rawQuery(sql, args).use { c ->
            while (c.moveToNext()) {
                val hasDump = c.getInt(6) == 1
                val hasWater = c.getInt(7) == 1
                // The key and fee columns are optional by position, which tolerates SELECTs that
                // stop after column 7.
                val keyRequired = c.columnCount > 8 && c.getInt(8) == 1
                val paymentRequired = c.columnCount > 9 && c.getInt(9) == 1
                val subtype = when {
                    hasDump && hasWater -> "both"
                    hasDump -> "dump"
                    else -> "water"
                }
                val tags = listOfNotNull(
                    if (hasDump) "Dump point" else null,
                    if (hasWater) "Drinking water" else null,
                    if (keyRequired) "Key required" else null,
                    if (paymentRequired) "Fee applies" else null
                )
                out += MapPoiItem(
                    c.getString(0),
                    MapLayerKind.DUMP_WATER,
                    c.getString(1).ifBlank { "Dump / Water Point" },
                    tags.joinToString(" • ").ifBlank { "RV Utility" },
                    c.getString(2).orEmpty(),
                    c.getString(3).orEmpty(),
                    c.getDouble(4),
                    c.getDouble(5),
                    tags,
                    subtype
                )
            }
        }
        return out
    }

    private fun readCampsCursor(db: SQLiteDatabase, sql: String, args: Array<String>): List<MapPoiItem> {
        val out = mutableListOf<MapPoiItem>()
        db.rawQuery(sql, args).use { c ->
            while (c.moveToNext()) {
                // Parking types are compared in upper case. Types that are not listed, including
                // unknown or empty ones, become "camp".
                val type = c.getString(6).orEmpty().uppercase()
                val subtype = when (type) {
                    "DAY_REST_AREA" -> "day_rest"
                    "LONG_VEHICLE_STREET", "PULL_THROUGH_BAY" -> "pull_through"
                    else -> "camp"
                }
                val rawAmenities = c.getString(8).orEmpty()
                val tags = rawAmenities.split(',')
                    .map { it.trim() }
                    .filter { it.isNotBlank() }

                // Read fee fields; treat missing/nullable columns defensively
                val feeType = if (c.columnCount > 9 && !c.isNull(9)) c.getString(9).orEmpty() else ""
                val rawFeeStatus = if (c.columnCount > 10 && !c.isNull(10)) c.getString(10).orEmpty() else ""
                val feeStatus = FeeStatus.fromRaw(rawFeeStatus, feeType)

                // Remove any trivial "free" tokens from existing amenity tags to avoid duplicates
                val cleanedTags = tags.filterNot { it.equals("free", ignoreCase = true) }.toMutableList()

                // Add an explicit, non-duplicative fee badge
                when (feeStatus) {
                    FeeStatus.FREE -> cleanedTags += "Free"
                    // A Paid badge is skipped when any amenity tag already mentions "fee", for
                    // example an existing "Fee applies".
                    FeeStatus.PAID -> if (cleanedTags.none { it.contains("fee", ignoreCase = true) }) cleanedTags += "Paid"
                    FeeStatus.DONATION -> if (cleanedTags.none { it.contains("donation", ignoreCase = true) }) cleanedTags += "Donation"
                    FeeStatus.UNKNOWN -> { /* no badge */ }
                }

                out += MapPoiItem(
                    c.getString(0),
                    MapLayerKind.CAMPS,
                    c.getString(1).ifBlank { "Camp / Rest Stop" },
                    type.replace('_', ' ').lowercase().replaceFirstChar { it.uppercase() },
                    c.getString(2).orEmpty(),
                    c.getString(3).orEmpty(),
                    c.getDouble(4),
                    c.getDouble(5),
                    cleanedTags,
                    subtype,
                    // normalized fee status name
                    feeStatus = feeStatus.name
                )
            }
        }
        return out
    }

    /**
     * The address fills the town slot and state stays empty. The operator is both the subtitle and
     * the only tag.
     */
    private fun readEvCursor(db: SQLiteDatabase, sql: String, args: Array<String>): List<MapPoiItem> {
        val out = mutableListOf<MapPoiItem>()
        db.rawQuery(sql, args).use { c ->
            while (c.moveToNext()) {
                val operator = c.getString(2).orEmpty()
                val address = c.getString(3).orEmpty()
                out += MapPoiItem(c.getString(0), MapLayerKind.EV_CHARGERS, c.getString(1).ifBlank { "EV Charger" }, operator.ifBlank { "EV Charging" }, address, "", c.getDouble(4), c.getDouble(5), listOfNotNull(operator.takeIf { it.isNotBlank() }), "ev")
            }
        }
        return out
    }

    companion object {
        /**
         * Great-circle distance on a sphere with a 6371 km mean radius. One degree of latitude
         * apart gives about 111.2 km.
         */
        internal fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val r = 6371.0
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
            // Rounding can push a just outside 0..1, and asin of a value above 1 is NaN; clamping
            // keeps the result finite.
            return r * 2 * asin(sqrt(a.coerceIn(0.0, 1.0)))
        }
    }
}
