/*
 * Keeps the app's local SQLite store of fuel stations, RV parking spots, dump and water points, EV
 * chargers, hazard pins, POI overrides and key/value metadata. A single AppDatabase per process
 * comes from getInstance. It creates the current schema on new installs and walks older installs
 * forward one version step at a time in onUpgrade, checking existing columns before each ALTER.
 * After opening, seedIfNeeded fills the point tables from bundled JSON assets through
 * MasterAssetLoader and records SEED_VERSION in app_metadata so later calls skip the work. Query
 * helpers run on Dispatchers.IO and map hazard pins into clearance and road-closure models.
 */
package studio.calvaro.hitchnav.core.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteStatement
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import studio.calvaro.hitchnav.core.guardian.ActiveRoadClosure
import studio.calvaro.hitchnav.tools.camps.RvAmenityNormalizer
import studio.calvaro.hitchnav.tools.nav.ClearanceBridgeHazard

/**
 * Extends SQLiteOpenHelper at DATABASE_VERSION, so the framework calls onCreate for a new file and
 * onUpgrade when the stored version is lower. The constructor is private, so instances come only
 * from getInstance.
 */
class AppDatabase private constructor(
    private val appContext: Context
) : SQLiteOpenHelper(appContext, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Serialises seedIfNeeded callers: a second concurrent call waits, then reads the seed version
     * the first one wrote and returns false instead of inserting everything again.
     */
    private val seedMutex = Mutex()

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // Write-ahead logging lets readers proceed while a seed transaction is writing. It is set
        // in onConfigure because that hook runs before the onCreate and onUpgrade callbacks.
        db.enableWriteAheadLogging()
    }

    /**
     * Builds the full current schema in one pass for a new file, so onUpgrade never runs on fresh
     * installs. A column added here for a later version also needs a matching onUpgrade step, or
     * upgraded installs will lack it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS app_metadata (
                key TEXT NOT NULL PRIMARY KEY,
                value TEXT NOT NULL
            )
            """.trimIndent()
        )
        // Each amenity flag has a matching *_verified column, and the v7 step relies on
        // caravan_access_verified. Price columns are nullable, so an unknown price stays NULL
        // rather than 0.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS fuel_stations (
                id TEXT NOT NULL PRIMARY KEY,
                name TEXT NOT NULL,
                brand TEXT NOT NULL,
                town TEXT NOT NULL,
                address TEXT NOT NULL DEFAULT '',
                state TEXT NOT NULL,
                latitude REAL NOT NULL,
                longitude REAL NOT NULL,
                has_caravan_access INTEGER NOT NULL DEFAULT 0,
                caravan_access_verified INTEGER NOT NULL DEFAULT 0,
                has_high_flow_diesel INTEGER NOT NULL DEFAULT 0,
                hf_diesel_verified INTEGER NOT NULL DEFAULT 0,
                has_toilets INTEGER NOT NULL DEFAULT 0,
                toilets_verified INTEGER NOT NULL DEFAULT 0,
                price_diesel REAL,
                price_premium_diesel REAL,
                price_unleaded_91 REAL,
                price_e10 REAL,
                price_premium_95 REAL,
                price_premium_98 REAL,
                price_lpg REAL,
                updated_at INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )
        // The coordinate and town indexes serve lookups by position and by town name.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_fuel_coords ON fuel_stations(latitude, longitude)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_fuel_town ON fuel_stations(town)")
        // User-reported prices are kept apart from the seeded prices in fuel_stations and are
        // keyed by their own id. station_id and expires_at are indexed below, and sync_status
        // starts as 'pending'.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS fuel_price_overrides (
                id TEXT NOT NULL PRIMARY KEY,
                station_id TEXT NOT NULL,
                fuel_type TEXT NOT NULL,
                price_cents REAL NOT NULL,
                reported_at INTEGER NOT NULL,
                expires_at INTEGER NOT NULL,
                sync_status TEXT NOT NULL DEFAULT 'pending'
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_fpo_station ON fuel_price_overrides(station_id)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_fpo_expires ON fuel_price_overrides(expires_at)")
        // fee_type, fee_status and pet_policy default to 'UNKNOWN'. max_stay_hours is nullable,
        // and seedSleepSpots writes NULL there unless it parses a positive hour count.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS rv_parking_spots (
                id TEXT NOT NULL PRIMARY KEY,
                name TEXT NOT NULL,
                town TEXT NOT NULL,
                state TEXT NOT NULL,
                latitude REAL NOT NULL,
                longitude REAL NOT NULL,
                parking_type TEXT NOT NULL,
                max_length_meters REAL NOT NULL,
                rig_length_verified INTEGER NOT NULL DEFAULT 0,
                amenities_csv TEXT NOT NULL DEFAULT '',
                description TEXT NOT NULL DEFAULT '',
                fee_type TEXT NOT NULL DEFAULT 'UNKNOWN',
                fee_status TEXT NOT NULL DEFAULT 'UNKNOWN',
                pet_policy TEXT NOT NULL DEFAULT 'UNKNOWN',
                max_stay_hours INTEGER
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_rv_coords ON rv_parking_spots(latitude, longitude)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_rv_town ON rv_parking_spots(town)")
        // Local POI amenity override table.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS poi_overrides (
                poi_id TEXT NOT NULL PRIMARY KEY,
                poi_type TEXT NOT NULL,
                name TEXT,
                lat REAL,
                lon REAL,
                amenities_json TEXT NOT NULL DEFAULT '{}',
                notes TEXT,
                updated_at_ms INTEGER NOT NULL DEFAULT 0,
                pending_sync INTEGER NOT NULL DEFAULT 1
            )
            """.trimIndent()
        )
        // pending_sync defaults to 1 and is indexed, so newly inserted overrides start out flagged
        // and can be found by that flag.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_poi_ov_pending ON poi_overrides(pending_sync)")
        // key_required and payment_required also arrive through the v5 step for older files, with
        // the same defaults as here.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS dump_water_points (
                id TEXT NOT NULL PRIMARY KEY,
                name TEXT NOT NULL,
                town TEXT NOT NULL,
                state TEXT NOT NULL,
                latitude REAL NOT NULL,
                longitude REAL NOT NULL,
                has_dump_point INTEGER NOT NULL DEFAULT 0,
                has_potable_water INTEGER NOT NULL DEFAULT 0,
                key_required INTEGER NOT NULL DEFAULT 0,
                payment_required INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_dw_coords ON dump_water_points(latitude, longitude)")
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS ev_chargers (
                id TEXT NOT NULL PRIMARY KEY,
                name TEXT NOT NULL,
                operator TEXT NOT NULL,
                address TEXT NOT NULL,
                latitude REAL NOT NULL,
                longitude REAL NOT NULL
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_ev_coords ON ev_chargers(latitude, longitude)")
        // loadClearanceHazardPins and loadActiveRoadClosures read this table. In both queries a
        // NULL expires_at_ms means the pin never expires.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS hazard_pins (
                id TEXT NOT NULL PRIMARY KEY,
                title TEXT NOT NULL,
                category TEXT NOT NULL,
                latitude REAL NOT NULL,
                longitude REAL NOT NULL,
                clearance_meters REAL,
                verified_source TEXT NOT NULL DEFAULT 'COMMUNITY',
                expires_at_ms INTEGER,
                updated_at INTEGER NOT NULL
            )
            """.trimIndent()
        )
    }

    /**
     * Each block runs when the installed version is older than its step, so an install at version
     * 2 runs the blocks for 3 through 8 in order. SQLiteOpenHelper wraps this call in a
     * transaction, so an exception rolls the whole upgrade back and leaves the stored version
     * unchanged. Every ALTER is preceded by a column check because ADD COLUMN fails on a column
     * that already exists.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            val cols = HashSet<String>()
            db.rawQuery("PRAGMA table_info(fuel_stations)", null).use { c ->
                val idx = c.getColumnIndex("name")
                while (c.moveToNext()) {
                    if (idx >= 0) cols.add(c.getString(idx))
                }
            }
            // The NOT NULL columns carry a DEFAULT because SQLite rejects ADD COLUMN with NOT NULL
            // and no non-null default. Existing rows take that default.
            listOf(
                "address" to "TEXT NOT NULL DEFAULT ''",
                "price_diesel" to "REAL",
                "price_premium_diesel" to "REAL",
                "price_unleaded_91" to "REAL",
                "price_e10" to "REAL",
                "price_premium_95" to "REAL",
                "price_premium_98" to "REAL",
                "price_lpg" to "REAL",
                "updated_at" to "INTEGER NOT NULL DEFAULT 0"
            ).forEach { (col, def) ->
                if (col !in cols) {
                    db.execSQL("ALTER TABLE fuel_stations ADD COLUMN $col $def")
                }
            }
            // IF NOT EXISTS keeps this harmless when the table is already present.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS fuel_price_overrides (
                    id TEXT NOT NULL PRIMARY KEY,
                    station_id TEXT NOT NULL,
                    fuel_type TEXT NOT NULL,
                    price_cents REAL NOT NULL,
                    reported_at INTEGER NOT NULL,
                    expires_at INTEGER NOT NULL,
                    sync_status TEXT NOT NULL DEFAULT 'pending'
                )
                """.trimIndent()
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_fpo_station ON fuel_price_overrides(station_id)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_fpo_expires ON fuel_price_overrides(expires_at)")
        }
        if (oldVersion < 3) {
            // Older installs may have `rv_parking_spots` without these columns.
            val cols = HashSet<String>()
            db.rawQuery("PRAGMA table_info(rv_parking_spots)", null).use { c ->
                val idx = c.getColumnIndex("name")
                while (c.moveToNext()) {
                    if (idx >= 0) cols.add(c.getString(idx))
                }
            }
            // fee_type is added here with an empty default. The v4 step later rewrites blank
            // fee_type values to 'UNKNOWN'.
            listOf(
                "description" to "TEXT NOT NULL DEFAULT ''",
                "fee_type" to "TEXT NOT NULL DEFAULT ''",
                "max_stay_hours" to "INTEGER"
            ).forEach { (col, def) ->
                if (col !in cols) {
                    db.execSQL("ALTER TABLE rv_parking_spots ADD COLUMN $col $def")
                }
            }
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS poi_overrides (
                    poi_id TEXT NOT NULL PRIMARY KEY,
                    poi_type TEXT NOT NULL,
                    name TEXT,
                    lat REAL,
                    lon REAL,
                    amenities_json TEXT NOT NULL DEFAULT '{}',
                    notes TEXT,
                    updated_at_ms INTEGER NOT NULL DEFAULT 0,
                    pending_sync INTEGER NOT NULL DEFAULT 1
                )
                """.trimIndent()
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_poi_ov_pending ON poi_overrides(pending_sync)")
        }
        if (oldVersion < 4) {
            // Returns the current column names of a table. missingV4AlterStatements turns what is
            // absent into ALTER statements.
            fun existingCols(table: String): Set<String> {
                val out = HashSet<String>()
                db.rawQuery("PRAGMA table_info($table)", null).use { c ->
                    val idx = c.getColumnIndex("name")
                    while (c.moveToNext()) {
                        if (idx >= 0) out.add(c.getString(idx))
                    }
                }
                return out
            }
            for (stmt in missingV4AlterStatements("fuel_stations", existingCols("fuel_stations"))) {
                db.execSQL(stmt)
            }
            for (stmt in missingV4AlterStatements("rv_parking_spots", existingCols("rv_parking_spots"))) {
                db.execSQL(stmt)
            }
            for (stmt in missingV4AlterStatements("hazard_pins", existingCols("hazard_pins"))) {
                db.execSQL(stmt)
            }
            // Rows with a blank fee_type, such as those given the empty default by the v3 step,
            // get 'UNKNOWN' in both fee columns. TRIM also catches whitespace-only values. This
            // runs after the ALTERs above, so fee_status exists by then.
            db.execSQL(
                "UPDATE rv_parking_spots SET fee_type = 'UNKNOWN', fee_status = 'UNKNOWN' WHERE TRIM(fee_type) = ''"
            )
        }
        if (oldVersion < 5) {
            val cols = HashSet<String>()
            db.rawQuery("PRAGMA table_info(dump_water_points)", null).use { c ->
                val idx = c.getColumnIndex("name")
                while (c.moveToNext()) {
                    if (idx >= 0) cols.add(c.getString(idx))
                }
            }
            // Each column is checked on its own, so a table that already has one of the two gains
            // only the other.
            if ("key_required" !in cols) {
                db.execSQL("ALTER TABLE dump_water_points ADD COLUMN key_required INTEGER NOT NULL DEFAULT 0")
            }
            if ("payment_required" !in cols) {
                db.execSQL("ALTER TABLE dump_water_points ADD COLUMN payment_required INTEGER NOT NULL DEFAULT 0")
            }
        }
        if (oldVersion < 6) {
            // Every statement uses IF EXISTS, so this step does nothing on files that never had
            // the supply tables.
            for (stmt in v6RetireLegacySupplyTableStatements()) {
                db.execSQL(stmt)
            }
        }
        if (oldVersion < 7) {
            // The update changes rows in place, and rows whose caravan_access_verified is 1 keep
            // their flag.
            for (stmt in v7CaravanAccessHonestyStatements()) {
                db.execSQL(stmt)
            }
        }
        if (oldVersion < 8) {
            // This step can return without dropping marked_spots, yet the upgrade still finishes
            // at version 8, so it will not run again for that install.
            migrateLegacyMarkedSpotsAndDrop(db)
        }
    }

    /**
     * v8: retires the legacy `marked_spots` table. Any rows found are first
     * handed to [legacyMarkedSpotsSink]; without a registered sink, or when
     * the sink throws, the table is kept, otherwise it is dropped.
     */
    private fun migrateLegacyMarkedSpotsAndDrop(db: SQLiteDatabase) {
        // sqlite_master holds one row per schema object, so moveToFirst is true only when a table
        // named marked_spots exists.
        val exists = db.rawQuery(
            "SELECT name FROM sqlite_master WHERE type='table' AND name='marked_spots'",
            null,
        ).use { it.moveToFirst() }
        val rows = mutableListOf<LegacyMarkedSpot>()
        if (exists) {
            runCatching {
                // Columns are read by position in the SELECT order, and a NULL label becomes an
                // empty string.
                db.rawQuery("SELECT id,label,latitude,longitude,created_at FROM marked_spots", null).use { c ->
                    while (c.moveToNext()) {
                        rows += LegacyMarkedSpot(
                            id = c.getString(0),
                            label = c.getString(1) ?: "",
                            lat = c.getDouble(2),
                            lon = c.getDouble(3),
                            createdAt = c.getLong(4),
                        )
                    }
                }
            }
        }
        // An empty or absent table skips the hand-off and goes straight to the drop statements.
        if (rows.isNotEmpty()) {
            // The field is read once into a local, so the null check and the call use the same
            // value even if another thread resets the field in between.
            val sink = legacyMarkedSpotsSink
            if (sink == null) {
                // DO NOT drop rows nobody imported. Leave the table intact.
                Log.w(TAG, "v8: ${rows.size} legacy marked_spots rows found but no hand-off sink; keeping table")
                return
            }
            // An exception from the sink is caught and logged, and the table is then kept.
            runCatching { sink(rows) }.onFailure { e ->
                Log.w(TAG, "v8: legacy marked_spots hand-off failed", e)
                return
            }
        }
        for (stmt in v8RetireDeadMarkedSpotsStatements()) {
            db.execSQL(stmt)
        }
    }

    /**
     * Returns true when it seeded and false when app_metadata already holds SEED_VERSION. The
     * check is plain string equality, so any other stored value, including none on a first launch,
     * triggers a full reseed. The seed version is written only after all four steps return, so an
     * exception leaves it unwritten and the next call retries. Each step commits its own
     * transaction, so tables finished before the failure keep their rows.
     */
    suspend fun seedIfNeeded(): Boolean = withContext(Dispatchers.IO) {
        seedMutex.withLock {
            val db = writableDatabase
            val current = readMetaValue(db, META_SEED_VERSION)
            // return@withContext leaves both lambdas, and withLock still releases the mutex on the
            // way out.
            if (current == SEED_VERSION) return@withContext false

            // Each step uses INSERT OR REPLACE, so a reseed overwrites rows by id instead of
            // duplicating them. Rows missing from newer assets are left in place.
            seedFuelStations(db)
            seedSleepSpots(db)
            seedDumpWaterPoints(db)
            seedEvChargers(db)
            writeMetaValue(db, META_SEED_VERSION, SEED_VERSION)
            Log.i(TAG, "Seeded $DATABASE_NAME ($SEED_VERSION)")
            true
        }
    }

    /**
     * Table names come from this fixed list before they are put into the SQL text. A cursor with
     * no row counts as 0.
     */
    suspend fun getTableCounts(): Map<String, Int> = withContext(Dispatchers.IO) {
        val db = readableDatabase
        listOf(
            "fuel_stations",
            "rv_parking_spots",
            "dump_water_points",
            "ev_chargers",
            "hazard_pins"
        ).associateWith { table ->
            db.rawQuery("SELECT COUNT(*) FROM $table", null).use { cursor ->
                if (cursor.moveToFirst()) cursor.getInt(0) else 0
            }
        }
    }

    suspend fun findKnownTowns(): List<String> = withContext(Dispatchers.IO) {
        val db = readableDatabase
        // The LinkedHashSet drops towns that appear in more than one table, and the final sort
        // replaces its insertion order.
        val towns = LinkedHashSet<String>()
        listOf(
            "SELECT DISTINCT town FROM fuel_stations WHERE town != ''",
            "SELECT DISTINCT town FROM rv_parking_spots WHERE town != ''",
            "SELECT DISTINCT town FROM dump_water_points WHERE town != ''"
        ).forEach { sql ->
            db.rawQuery(sql, null).use { cursor ->
                while (cursor.moveToNext()) {
                    // The SQL excludes only exact empty strings, so trimming here also removes
                    // whitespace-only names. Names shorter than 2 characters after trimming are
                    // skipped, e.g. ' Ab ' is kept as 'Ab' and 'X' is dropped.
                    val town = cursor.getString(0)?.trim().orEmpty()
                    if (town.length >= 2) towns.add(town)
                }
            }
        }
        // sorted uses String natural order, which is case-sensitive: 'Bb' sorts before 'aa'.
        towns.toList().sorted()
    }

    suspend fun getMetaValue(key: String): String? = withContext(Dispatchers.IO) {
        readMetaValue(readableDatabase, key)
    }

    /**
     * Both metadata accessors move to Dispatchers.IO. A put for an existing key overwrites its
     * value.
     */
    suspend fun putMetaValue(key: String, value: String) = withContext(Dispatchers.IO) {
        writeMetaValue(writableDatabase, key, value)
    }

    /** Resets the master POI sync cursor so the next sync starts from revision 0. */
    internal fun resetMasterSyncCursorSync() {
        // This runs on the caller's thread rather than Dispatchers.IO and may open the writable
        // database there.
        writeMetaValue(writableDatabase, "master_poi_sync_rev", "0")
    }

    internal val contextForAssets: Context get() = appContext

    /**
     * openReadable and openWritable return the same database object the helper caches for every
     * method here.
     */
    internal fun openReadable(): SQLiteDatabase = readableDatabase

    internal fun openWritable(): SQLiteDatabase = writableDatabase

    /** Missing, null, non-numeric or zero prices are stored as SQL NULL. */
    private fun SQLiteStatement.bindOptionalPrice(index: Int, js: JSONObject, key: String) {
        // JSONObject.isNull is true both for an absent key and for an explicit JSON null.
        if (js.isNull(key)) {
            bindNull(index)
            return
        }
        val v = js.optDouble(key, Double.NaN)
        // optDouble also parses numeric strings and gives NaN for anything it cannot read. So
        // {"d": 189.9} binds 189.9, while {"d": 0}, {"d": "abc"} and a missing key all bind NULL.
        if (v.isNaN() || v == 0.0) bindNull(index) else bindDouble(index, v)
    }

    private fun seedFuelStations(db: SQLiteDatabase) {
        // The loader gets a plain and a .gz asset name. On a null result the step returns without
        // touching the table.
        val rows = MasterAssetLoader.readJsonArray(
            appContext,
            "australian_fuel_stations.json",
            "australian_fuel_stations.json.gz",
            TAG,
        ) ?: return

        // One transaction around all inserts commits the batch once and rolls it all back if any
        // insert throws.
        db.beginTransaction()
        try {
            // The statement is compiled once and reused for every row. clearBindings removes the
            // previous row's values before the new ones are bound.
            val stmt = db.compileStatement(
                """
                INSERT OR REPLACE INTO fuel_stations(
                    id,name,brand,town,address,state,latitude,longitude,
                    has_caravan_access,caravan_access_verified,
                    has_high_flow_diesel,hf_diesel_verified,
                    has_toilets,toilets_verified,
                    price_diesel,price_premium_diesel,price_unleaded_91,price_e10,
                    price_premium_95,price_premium_98,price_lpg,updated_at
                ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                """.trimIndent()
            )
            stmt.use {
                for (i in 0 until rows.length()) {
                    // Array entries that are not JSON objects are skipped.
                    val row = rows.optJSONObject(i) ?: continue
                    stmt.clearBindings()
                    // optString gives an empty string for a missing key, so rows without an id all
                    // share the id '' and replace one another.
                    stmt.bindString(1, row.optString("id"))
                    stmt.bindString(2, row.optString("name"))
                    stmt.bindString(3, row.optString("brand"))
                    stmt.bindString(4, row.optString("town"))
                    stmt.bindString(5, row.optString("address"))
                    stmt.bindString(6, row.optString("state"))
                    // This asset uses the short keys lat and lon, unlike the other assets. A
                    // missing coordinate becomes 0.0.
                    stmt.bindDouble(7, row.optDouble("lat", 0.0))
                    stmt.bindDouble(8, row.optDouble("lon", 0.0))
                    // Booleans are stored as 1 or 0, and a missing flag reads as false.
                    stmt.bindLong(9, if (row.optBoolean("caravan", false)) 1 else 0)
                    stmt.bindLong(10, if (row.optBoolean("caravan_verified", false)) 1 else 0)
                    stmt.bindLong(11, if (row.optBoolean("hf_diesel", false)) 1 else 0)
                    stmt.bindLong(12, if (row.optBoolean("hf_diesel_verified", false)) 1 else 0)
                    stmt.bindLong(13, if (row.optBoolean("toilets", false)) 1 else 0)
                    stmt.bindLong(14, if (row.optBoolean("toilets_verified", false)) 1 else 0)
                    // The short price keys feed the seven price columns in the statement's column
                    // order.
                    stmt.bindOptionalPrice(15, row, "d")
                    stmt.bindOptionalPrice(16, row, "pd")
                    stmt.bindOptionalPrice(17, row, "u91")
                    stmt.bindOptionalPrice(18, row, "e10")
                    stmt.bindOptionalPrice(19, row, "p95")
                    stmt.bindOptionalPrice(20, row, "p98")
                    stmt.bindOptionalPrice(21, row, "lpg")
                    // updated_at is always 0 for seeded rows.
                    stmt.bindLong(22, 0L)
                    stmt.executeInsert()
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun seedSleepSpots(db: SQLiteDatabase) {
        val rows = MasterAssetLoader.readJsonArray(
            appContext,
            "australian_sleep_spots.json",
            "australian_sleep_spots.json.gz",
            TAG,
        ) ?: return

        db.beginTransaction()
        try {
            val stmt = db.compileStatement(
                """
                INSERT OR REPLACE INTO rv_parking_spots(
                    id,name,town,state,latitude,longitude,parking_type,
                    max_length_meters,rig_length_verified,amenities_csv,description,
                    fee_type,fee_status,pet_policy,max_stay_hours
                ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                """.trimIndent()
            )
            stmt.use {
                for (i in 0 until rows.length()) {
                    val row = rows.optJSONObject(i) ?: continue
                    // extractFromSeedJson yields three values, destructured as the amenity list,
                    // the fee type text and the max stay hours. The amenity list is stored through
                    // toCsv.
                    val (amenities, feeType, maxStayHours) = RvAmenityNormalizer.extractFromSeedJson(row)
                    // The fee status comes from the raw fee_status text together with the extracted
                    // fee type. An absent key passes an empty string.
                    val feeStatus = FeeStatus.fromRaw(
                        row.optString("fee_status", ""),
                        feeType,
                    )
                    // A blank fee type falls back to the fee status name, so this step never stores
                    // fee_type blank. For example, a fee type of '  ' with a status named X stores
                    // 'X'.
                    val feeTypeRaw = feeType.trim().ifBlank { feeStatus.name }
                    val petPolicy = TriStatePolicy.fromRaw(
                        row.optString("pet_policy", ""),
                        if (row.has("pet_friendly")) {
                            row.optBoolean("pet_friendly", false)
                        } else {
                            null
                        },
                    )
                    val rigLengthVerified = row.optBoolean("rig_length_verified", false)
                    stmt.clearBindings()
                    stmt.bindString(1, row.optString("id"))
                    stmt.bindString(2, row.optString("name"))
                    stmt.bindString(3, row.optString("town"))
                    stmt.bindString(4, row.optString("state"))
                    stmt.bindDouble(5, row.optDouble("latitude", 0.0))
                    stmt.bindDouble(6, row.optDouble("longitude", 0.0))
                    // A row without parking_type is stored as REST_AREA, and a missing length is
                    // stored as 15.0 metres.
                    stmt.bindString(7, row.optString("parking_type", "REST_AREA"))
                    stmt.bindDouble(8, row.optDouble("max_length_meters", 15.0))
                    stmt.bindLong(9, if (rigLengthVerified) 1 else 0)
                    stmt.bindString(10, RvAmenityNormalizer.toCsv(amenities))
                    stmt.bindString(11, row.optString("description", ""))
                    stmt.bindString(12, feeTypeRaw)
                    stmt.bindString(13, feeStatus.name)
                    stmt.bindString(14, petPolicy.name)
                    val parsedHours = maxStayHours
                    // Only a positive hour count is stored. null, 0 or a negative value becomes
                    // NULL, e.g. 48 stays 48 and 0 becomes NULL.
                    if (parsedHours != null && parsedHours > 0) {
                        stmt.bindLong(15, parsedHours.toLong())
                    } else {
                        stmt.bindNull(15)
                    }
                    stmt.executeInsert()
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun seedDumpWaterPoints(db: SQLiteDatabase) {
        val rows = MasterAssetLoader.readJsonArray(
            appContext,
            "australian_dump_water_points.json",
            "australian_dump_water_points.json.gz",
            TAG,
        ) ?: return

        db.beginTransaction()
        try {
            val stmt = db.compileStatement(
                "INSERT OR REPLACE INTO dump_water_points(id,name,town,state,latitude,longitude,has_dump_point,has_potable_water,key_required,payment_required) VALUES(?,?,?,?,?,?,?,?,?,?)"
            )
            stmt.use {
                for (i in 0 until rows.length()) {
                    val row = rows.optJSONObject(i) ?: continue
                    stmt.clearBindings()
                    stmt.bindString(1, row.optString("id"))
                    stmt.bindString(2, row.optString("name"))
                    stmt.bindString(3, row.optString("town"))
                    stmt.bindString(4, row.optString("state"))
                    stmt.bindDouble(5, row.optDouble("latitude", 0.0))
                    stmt.bindDouble(6, row.optDouble("longitude", 0.0))
                    stmt.bindLong(7, if (row.optBoolean("dump_point", false)) 1 else 0)
                    // Any one of water, potable_water or drinking_water set to true marks potable
                    // water. If all are missing or false, 0 is stored.
                    stmt.bindLong(
                        8,
                        if (row.optBoolean("water", false) || row.optBoolean("potable_water", false) || row.optBoolean("drinking_water", false)) 1 else 0
                    )
                    stmt.bindLong(9, if (row.optBoolean("key_required", false)) 1 else 0)
                    stmt.bindLong(10, if (row.optBoolean("payment_required", false)) 1 else 0)
                    stmt.executeInsert()
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun seedEvChargers(db: SQLiteDatabase) {
        val jsonText = MasterAssetLoader.readJsonText(
            appContext,
            "australian_ev_chargers.json",
            "australian_ev_chargers.json.gz",
            TAG,
        ) ?: return
        // The asset is either a bare array or an object wrapping it under "chargers".
        val rows = if (jsonText.trimStart().startsWith("{")) {
            // An object without a chargers array ends the step with nothing inserted.
            JSONObject(jsonText).optJSONArray("chargers") ?: return
        } else {
            // Text that is not valid JSON makes the parser throw out of seedIfNeeded before the
            // seed version is written.
            JSONArray(jsonText)
        }

        db.beginTransaction()
        try {
            val stmt = db.compileStatement(
                "INSERT OR REPLACE INTO ev_chargers(id,name,operator,address,latitude,longitude) VALUES(?,?,?,?,?,?)"
            )
            stmt.use {
                for (i in 0 until rows.length()) {
                    val row = rows.optJSONObject(i) ?: continue
                    stmt.clearBindings()
                    stmt.bindString(1, row.optString("id"))
                    stmt.bindString(2, row.optString("name"))
                    stmt.bindString(3, row.optString("operator"))
                    stmt.bindString(4, row.optString("address"))
                    stmt.bindDouble(5, row.optDouble("latitude", 0.0))
                    stmt.bindDouble(6, row.optDouble("longitude", 0.0))
                    stmt.executeInsert()
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returning from inside use still closes the cursor. A missing key gives null.
     */
    private fun readMetaValue(db: SQLiteDatabase, key: String): String? {
        db.rawQuery("SELECT value FROM app_metadata WHERE key = ?", arrayOf(key)).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }

    /**
     * key is the primary key, so INSERT OR REPLACE turns a second write for the same key into an
     * overwrite.
     */
    private fun writeMetaValue(db: SQLiteDatabase, key: String, value: String) {
        db.execSQL(
            "INSERT OR REPLACE INTO app_metadata(key, value) VALUES(?, ?)",
            arrayOf(key, value)
        )
    }

    private fun runInTransaction(db: SQLiteDatabase, block: () -> Unit) {
        db.beginTransaction()
        try {
            block()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Loads unexpired hazard pins whose clearance lies between 1.5 m and 10 m. */
    suspend fun loadClearanceHazardPins(nowMs: Long = System.currentTimeMillis()): List<ClearanceBridgeHazard> =
        withContext(Dispatchers.IO) {
            val out = ArrayList<ClearanceBridgeHazard>()
            // Any SQLite error is swallowed, so callers get the rows read before it, possibly
            // none, rather than an exception.
            runCatching {
                // nowMs is bound as text, and the INTEGER affinity of expires_at_ms makes SQLite
                // compare the two numerically. A pin expiring exactly at nowMs is left out because
                // the test is strictly greater.
                openReadable().rawQuery(
                    """
                    SELECT id, title, latitude, longitude, clearance_meters, verified_source
                    FROM hazard_pins
                    WHERE clearance_meters IS NOT NULL
                      AND clearance_meters >= 1.5
                      AND clearance_meters <= 10.0
                      AND (expires_at_ms IS NULL OR expires_at_ms > ?)
                    """.trimIndent(),
                    arrayOf(nowMs.toString()),
                ).use { c ->
                    while (c.moveToNext()) {
                        val id = c.getString(0)
                        // A NULL or blank title becomes 'Clearance Pin', and a NULL or blank
                        // source becomes 'COMMUNITY', which is also the column's default.
                        val title = c.getString(1)?.ifBlank { "Clearance Pin" } ?: "Clearance Pin"
                        val lat = c.getDouble(2)
                        val lon = c.getDouble(3)
                        // The WHERE clause guarantees a non-null value between 1.5 and 10.0
                        // inclusive.
                        val limitM = c.getDouble(4)
                        val source = c.getString(5)?.ifBlank { "COMMUNITY" } ?: "COMMUNITY"
                        out += ClearanceBridgeHazard(
                            id = id,
                            name = title,
                            state = "",
                            lat = lat,
                            lon = lon,
                            clearanceMeters = limitM,
                            source = source,
                        )
                    }
                }
            }
            out
        }

    /** Loads unexpired flood and road-closure hazard pins. */
    suspend fun loadActiveRoadClosures(nowMs: Long = System.currentTimeMillis()): List<ActiveRoadClosure> =
        withContext(Dispatchers.IO) {
            val out = ArrayList<ActiveRoadClosure>()
            // Errors are swallowed here in the same way as in loadClearanceHazardPins.
            runCatching {
                // LOWER makes the category match case-insensitive, so 'Flood_Water' qualifies, and
                // the stored category is passed on unchanged.
                openReadable().rawQuery(
                    """
                    SELECT id, title, category, latitude, longitude
                    FROM hazard_pins
                    WHERE LOWER(category) IN ('flood_water', 'road_closure', 'road_closed')
                      AND (expires_at_ms IS NULL OR expires_at_ms > ?)
                    """.trimIndent(),
                    arrayOf(nowMs.toString()),
                ).use { c ->
                    while (c.moveToNext()) {
                        val category = c.getString(2) ?: ""
                        // Every returned closure is marked currently closed, since only unexpired
                        // pins pass the filter.
                        out += ActiveRoadClosure(
                            id = c.getString(0),
                            title = c.getString(1)?.ifBlank { "Road Closure" } ?: "Road Closure",
                            category = category,
                            lat = c.getDouble(3),
                            lon = c.getDouble(4),
                            isRoadClosed = true,
                        )
                    }
                }
            }
            out
        }

    companion object {
        const val DATABASE_NAME: String = "hitchnav_local.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade with the old value. Each new
         * step needs its own oldVersion block there and the matching schema in onCreate.
         */
        const val DATABASE_VERSION: Int = 8

        /**
         * This is compared by equality with the stored seed_version, so changing it to any other
         * string forces one reseed on the next seedIfNeeded call.
         */
        const val SEED_VERSION: String = "v5"
        private const val META_SEED_VERSION: String = "seed_version"
        private const val TAG: String = "AppDatabase"

        /**
         * Volatile, so the unlocked first read in getInstance sees an instance published under the
         * lock.
         */
        @Volatile
        private var instance: AppDatabase? = null

        /** Hand-off target for legacy `marked_spots` rows during the v8 migration. */
        @Volatile
        private var legacyMarkedSpotsSink: ((List<LegacyMarkedSpot>) -> Unit)? = null

        /**
         * The v8 step reads the sink while onUpgrade runs. Only a sink set before the first
         * database open of an install below version 8 takes part, and passing null clears it.
         */
        internal fun setLegacyMarkedSpotsSink(sink: ((List<LegacyMarkedSpot>) -> Unit)?) {
            legacyMarkedSpotsSink = sink
        }

        /** Statements that retire the legacy `marked_spots` table in the v8 step. */
        fun v8RetireDeadMarkedSpotsStatements(): List<String> = listOf(
            "DROP TABLE IF EXISTS marked_spots",
        )

        /**
         * Drops the legacy supply tables of the v6 step.
         * Order matters: indexes first, then tables.
         */
        fun v6RetireLegacySupplyTableStatements(): List<String> = listOf(
            "DROP INDEX IF EXISTS idx_sup_coords",
            "DROP INDEX IF EXISTS idx_hw_coords",
            "DROP TABLE IF EXISTS supermarkets",
            "DROP TABLE IF EXISTS hardware_stores",
        )

        /**
         * v7: clears the caravan-access flag on fuel stations whose access
         * is not verified.
         */
        fun v7CaravanAccessHonestyStatements(): List<String> = listOf(
            "UPDATE fuel_stations SET has_caravan_access = 0 WHERE caravan_access_verified = 0",
        )

        /**
         * v4: the ALTER statements that add the columns [table] is missing
         * (idempotent on columns that exist); empty for other tables.
         */
        fun missingV4AlterStatements(table: String, existingColumns: Set<String>): List<String> {
            // Each check is independent. A fuel_stations table that already has
            // caravan_access_verified yields only the other two ALTERs, and a table name not
            // listed falls through the when and yields an empty list.
            val alters = mutableListOf<String>()
            when (table) {
                "fuel_stations" -> {
                    if ("caravan_access_verified" !in existingColumns) {
                        alters += "ALTER TABLE fuel_stations ADD COLUMN caravan_access_verified INTEGER NOT NULL DEFAULT 0"
                    }
                    if ("hf_diesel_verified" !in existingColumns) {
                        alters += "ALTER TABLE fuel_stations ADD COLUMN hf_diesel_verified INTEGER NOT NULL DEFAULT 0"
                    }
                    if ("toilets_verified" !in existingColumns) {
                        alters += "ALTER TABLE fuel_stations ADD COLUMN toilets_verified INTEGER NOT NULL DEFAULT 0"
                    }
                }
                "rv_parking_spots" -> {
                    if ("rig_length_verified" !in existingColumns) {
                        alters += "ALTER TABLE rv_parking_spots ADD COLUMN rig_length_verified INTEGER NOT NULL DEFAULT 0"
                    }
                    if ("fee_status" !in existingColumns) {
                        alters += "ALTER TABLE rv_parking_spots ADD COLUMN fee_status TEXT NOT NULL DEFAULT 'UNKNOWN'"
                    }
                    if ("pet_policy" !in existingColumns) {
                        alters += "ALTER TABLE rv_parking_spots ADD COLUMN pet_policy TEXT NOT NULL DEFAULT 'UNKNOWN'"
                    }
                }
                "hazard_pins" -> {
                    if ("verified_source" !in existingColumns) {
                        alters += "ALTER TABLE hazard_pins ADD COLUMN verified_source TEXT NOT NULL DEFAULT 'COMMUNITY'"
                    }
                    if ("expires_at_ms" !in existingColumns) {
                        alters += "ALTER TABLE hazard_pins ADD COLUMN expires_at_ms INTEGER"
                    }
                }
            }
            return alters
        }

        /**
         * Double-checked locking: the unlocked read serves the common case, and the synchronized
         * block keeps two threads from creating two helpers. applicationContext keeps the
         * singleton from holding on to the caller's context, such as an activity.
         */
        fun getInstance(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: AppDatabase(context.applicationContext).also { instance = it }
        }

        /**
         * v8 table-survival decision: the legacy `marked_spots` table may be
         * dropped only when it was empty or a hand-off sink is registered.
         */
        internal fun shouldRetireLegacyMarkedSpots(rowCount: Int, sinkRegistered: Boolean): Boolean =
            rowCount == 0 || sinkRegistered

        /**
         * Carries one marked_spots row to the sink, with values copied from the table as read.
         */
        data class LegacyMarkedSpot(
            val id: String,
            val label: String,
            val lat: Double,
            val lon: Double,
            val createdAt: Long,
        )
    }
}
