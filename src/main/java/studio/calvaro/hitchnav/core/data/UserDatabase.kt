/*
 * Keeps the user's on-device data in one SQLite file: trips, marked spots, planned trips, log book
 * entries, settings, voice adaptations and the vault tables added in schema 8. One shared instance
 * from getInstance serves every caller. onCreate builds the full schema, and onUpgrade replays the
 * same idempotent CREATE helpers step by step for older versions. Suspend methods move their work
 * onto the IO dispatcher. The store-interface overrides and the vault methods are blocking and run
 * on the caller's thread. Singleton tables are pinned to id 1 by CHECK constraints, and every
 * multi-table write is wrapped in one transaction.
 */
package studio.calvaro.hitchnav.core.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import studio.calvaro.hitchnav.core.brain.MissedPhraseRecord
import studio.calvaro.hitchnav.core.brain.UserVoiceAdaptation
import studio.calvaro.hitchnav.core.brain.VoiceAdaptationStore

/**
 * Extends SQLiteOpenHelper and implements the voice, vault and nav-session store interfaces.
 * Callers that hold only those interfaces still reach this same database file.
 */
class UserDatabase private constructor(appContext: Context) :
    SQLiteOpenHelper(appContext, DATABASE_NAME, null, DATABASE_VERSION),
    VoiceAdaptationStore,
    FleetVaultStore,
    ActiveNavSessionStore {

    companion object {
        /**
         * File name of the database in app storage. Changing it would open a new, empty database
         * instead of the existing one.
         */
        const val DATABASE_NAME = "hitchnav_user.db"
        /**
         * Raising this above a device's stored version makes SQLiteOpenHelper call onUpgrade with
         * the old number on the next open. Each new version needs a matching oldVersion block
         * there.
         */
        const val DATABASE_VERSION = 8

        /**
         * Volatile so a thread that reads the field outside the lock sees a fully built instance
         * published by another thread.
         */
        @Volatile
        private var instance: UserDatabase? = null

        /**
         * Double-checked locking: the fast path returns an existing instance without locking. The
         * check is repeated inside the lock, so two racing first callers still create only one
         * helper.
         */
        fun getInstance(context: Context): UserDatabase =
            instance ?: synchronized(this) {
                // Stores the application context rather than the caller's, so the singleton does
                // not keep an Activity alive.
                instance ?: UserDatabase(context.applicationContext).also { instance = it }
            }

        /** Tables added in schema version 8. */
        val VAULT_V8_CREATE_STATEMENTS = listOf(
            """
            CREATE TABLE IF NOT EXISTS garage_vehicles (
                id TEXT NOT NULL PRIMARY KEY,
                name TEXT NOT NULL,
                preset TEXT NOT NULL,
                spec_json TEXT NOT NULL,
                is_active INTEGER NOT NULL DEFAULT 0,
                is_fleet_locked INTEGER NOT NULL DEFAULT 0,
                updated_at_ms INTEGER NOT NULL
            )
            """.trimIndent(),
            """
            CREATE TABLE IF NOT EXISTS trip_guardian_state (
                id INTEGER PRIMARY KEY CHECK(id = 1),
                state_json TEXT NOT NULL,
                ice_json TEXT NOT NULL,
                updated_at_ms INTEGER NOT NULL
            )
            """.trimIndent(),
            """
            CREATE TABLE IF NOT EXISTS saved_favorites (
                id TEXT NOT NULL PRIMARY KEY,
                poi_id TEXT NOT NULL DEFAULT '',
                name TEXT NOT NULL,
                category TEXT NOT NULL DEFAULT 'CAMP',
                lat REAL NOT NULL,
                lon REAL NOT NULL,
                notes TEXT NOT NULL DEFAULT '',
                deleted INTEGER NOT NULL DEFAULT 0,
                updated_at_ms INTEGER NOT NULL
            )
            """.trimIndent(),
            """
            CREATE TABLE IF NOT EXISTS active_nav_session (
                id INTEGER PRIMARY KEY CHECK(id = 1),
                dest_name TEXT NOT NULL,
                dest_lat REAL NOT NULL,
                dest_lon REAL NOT NULL,
                waypoints_json TEXT NOT NULL,
                geometry_mode TEXT NOT NULL DEFAULT 'ROAD',
                avoid_dirt INTEGER NOT NULL DEFAULT 1,
                active_step_index INTEGER NOT NULL DEFAULT 0,
                saved_at_ms INTEGER NOT NULL
            )
            """.trimIndent(),
        )

        /** Preference groups mirrored into the SQLite settings table. */
        val USER_PREFS_GROUPS = listOf(
            "hitchnav_prefs",
            "hitchnav_garage_prefs",
            "hitchnav_logbook_prefs",
            "hitchnav_logbook_state",
            "hitchnav_user_prefs",
        )

        /** Columns required after migrations (legacy installs may lack the subset below). */
        fun missingMarkedSpotAlterStatements(existingColumns: Set<String>): List<String> =
            buildList {
                // Each column is checked on its own, so a partly migrated table only gets the
                // ALTERs it lacks. For example, a table with only id, timestamp_ms, label, lat and
                // lon gets all five statements. SQLite only allows ADD COLUMN with NOT NULL when a
                // default is given, which is why every statement carries one.
                if ("category" !in existingColumns) {
                    // The defaults match those in the CREATE TABLE in createTripAndSpotTables, so
                    // old rows read the same as new ones.
                    add(
                        "ALTER TABLE marked_spots ADD COLUMN category TEXT NOT NULL DEFAULT 'CAMP'",
                    )
                }
                // Old rows get an empty string, which loadMarkedSpots returns unchanged.
                if ("notes" !in existingColumns) {
                    add(
                        "ALTER TABLE marked_spots ADD COLUMN notes TEXT NOT NULL DEFAULT ''",
                    )
                }
                // Old rows read back as 0.0 from loadMarkedSpots.
                if ("accuracy_m" !in existingColumns) {
                    add(
                        "ALTER TABLE marked_spots ADD COLUMN accuracy_m REAL NOT NULL DEFAULT 0.0",
                    )
                }
                // The '[]' default is the same fallback loadMarkedSpots applies to blank values.
                if ("outgoing_trail_json" !in existingColumns) {
                    add(
                        "ALTER TABLE marked_spots ADD COLUMN outgoing_trail_json TEXT NOT NULL DEFAULT '[]'",
                    )
                }
                // The 'WALK' default is the same fallback loadMarkedSpots uses for null or blank
                // travel_mode.
                if ("travel_mode" !in existingColumns) {
                    add(
                        "ALTER TABLE marked_spots ADD COLUMN travel_mode TEXT NOT NULL DEFAULT 'WALK'",
                    )
                }
            }
    }

    /**
     * Runs on every open, before onCreate or onUpgrade, so the journal mode is applied to new and
     * existing databases alike.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        runCatching { db.rawQuery("PRAGMA journal_mode=TRUNCATE", null).use { it.moveToFirst() } }
    }

    /**
     * Called only when the file has no schema yet. It must build everything the current version
     * expects, including every table onUpgrade would add.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // expires_at is the only nullable timestamp. The other flags are stored as 0 or 1
        // integers.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS discount_rules (
                id TEXT NOT NULL PRIMARY KEY,
                label TEXT NOT NULL,
                discount_type TEXT NOT NULL,
                discount_value REAL NOT NULL,
                is_enabled INTEGER NOT NULL DEFAULT 1,
                applicable_brands TEXT NOT NULL DEFAULT '',
                applicable_fuel_types TEXT NOT NULL DEFAULT '',
                expires_at INTEGER,
                can_stack INTEGER NOT NULL DEFAULT 0,
                created_at INTEGER NOT NULL
            )
        """.trimIndent())
        // Holds both manual entries and the TRIP_RECORDING rows written by saveFreeDriveTrip. The
        // nullable fuel columns come back as Kotlin nulls in loadLogBookEntries.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS log_book_entries (
                id TEXT NOT NULL PRIMARY KEY,
                timestamp_ms INTEGER NOT NULL,
                vehicle_id TEXT NOT NULL DEFAULT '',
                vehicle_model_name TEXT NOT NULL DEFAULT '',
                entry_type TEXT NOT NULL DEFAULT 'FUEL_FILLUP',
                station_name TEXT,
                fuel_type TEXT,
                effective_price_cents REAL,
                total_cost_dollars REAL,
                volume_litres REAL,
                odometer_km REAL,
                notes TEXT
            )
        """.trimIndent())
        // Keyed by phrase, so there is one spoken form per phrase.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS pronunciation_overrides (
                phrase TEXT NOT NULL PRIMARY KEY,
                spoken_as TEXT NOT NULL,
                updated_at INTEGER NOT NULL
            )
        """.trimIndent())
        // setting_key holds "group::key" for mirrored preferences, or a bare key such as
        // migrated_v8. pref_group stores the group on its own as well.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS user_settings (
                setting_key TEXT NOT NULL PRIMARY KEY,
                pref_group TEXT NOT NULL,
                value_text TEXT NOT NULL,
                updated_at INTEGER NOT NULL
            )
        """.trimIndent())
        // The three helpers use CREATE IF NOT EXISTS, so calling them here and again from
        // onUpgrade never fails on an existing table.
        createTripAndSpotTables(db)
        createVoiceBrainTables(db)
        createVaultV8Tables(db)
    }

    /**
     * The blocks are separate ifs, not else-ifs, so an old install runs every later step in order.
     * For example, oldVersion 4 runs the <5, <6, <7 and <8 blocks. All of this runs inside the
     * transaction SQLiteOpenHelper opens for an upgrade.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 3) {
            // Adds the trip and spot tables for installs older than version 3.
            createTripAndSpotTables(db)
        }
        if (oldVersion < 5) {
            createTripAndSpotTables(db)
            val existing = mutableSetOf<String>()
            db.rawQuery("PRAGMA table_info(marked_spots)", null).use { cursor ->
                val nameIdx = cursor.getColumnIndex("name")
                while (cursor.moveToNext()) {
                    // Guards against a cursor without a name column. In that case the set stays
                    // empty and every ALTER is attempted.
                    if (nameIdx >= 0) existing += cursor.getString(nameIdx)
                }
            }
            // Issued one at a time because SQLite's ALTER TABLE adds a single column per
            // statement.
            for (sql in missingMarkedSpotAlterStatements(existing)) {
                db.execSQL(sql)
            }
        }
        if (oldVersion < 6) {
            // Re-runs the idempotent helper so any trip or spot table still missing at version 6
            // is created.
            createTripAndSpotTables(db)
        }
        if (oldVersion < 7) {
            // The voice adaptation tables and the missed phrase log arrived in version 7.
            createVoiceBrainTables(db)
        }
        if (oldVersion < 8) {
            // Uses the same statement list as onCreate, so fresh and upgraded installs end up with
            // identical vault tables.
            createVaultV8Tables(db)
        }
    }

    /**
     * Runs the shared v8 statements in list order. Each is CREATE IF NOT EXISTS, so repeating it
     * is harmless.
     */
    private fun createVaultV8Tables(db: SQLiteDatabase) {
        for (sql in VAULT_V8_CREATE_STATEMENTS) {
            db.execSQL(sql)
        }
    }

    /**
     * Builds the voice tables used by findAdaptation, recordAdaptation and logMissedPhrase.
     */
    private fun createVoiceBrainTables(db: SQLiteDatabase) {
        // UNIQUE(raw_norm, universe) is what the ON CONFLICT clause in recordAdaptation targets.
        // Dropping it would make that upsert fail.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS user_voice_adaptations (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                raw_norm TEXT NOT NULL,
                universe TEXT NOT NULL,
                resolved_type TEXT NOT NULL,
                resolved_value TEXT NOT NULL,
                confirmed_count INTEGER NOT NULL DEFAULT 1,
                last_used_epoch_ms INTEGER NOT NULL,
                UNIQUE(raw_norm, universe)
            )
        """.trimIndent())
        // Covers the raw_norm lookups in findAdaptation, with or without a universe filter.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_uva_lookup ON user_voice_adaptations(raw_norm, universe)")
        // Every context column is nullable, because logMissedPhrase binds whatever the record
        // holds, including nulls.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS missed_phrase_log (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                created_epoch_ms INTEGER NOT NULL,
                raw_hypotheses TEXT NOT NULL,
                locked_universe TEXT,
                gps_lat REAL,
                gps_lon REAL,
                best_guess TEXT,
                best_score REAL
            )
        """.trimIndent())
    }

    /**
     * Creates the trip, spot, breadcrumb, planned-trip and upload-queue tables. It is called from
     * onCreate and from several upgrade steps.
     */
    private fun createTripAndSpotTables(db: SQLiteDatabase) {
        // Start and end coordinates may be null. The recorded track is kept as one JSON string.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS free_drive_trips (
                id TEXT NOT NULL PRIMARY KEY,
                started_at_ms INTEGER NOT NULL,
                ended_at_ms INTEGER NOT NULL,
                distance_km REAL NOT NULL,
                duration_ms INTEGER NOT NULL,
                start_lat REAL,
                start_lon REAL,
                end_lat REAL,
                end_lon REAL,
                track_json TEXT NOT NULL DEFAULT '[]',
                notes TEXT
            )
        """.trimIndent())
        // The column list and defaults must stay in step with missingMarkedSpotAlterStatements, so
        // new and migrated tables have the same shape.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS marked_spots (
                id TEXT NOT NULL PRIMARY KEY,
                timestamp_ms INTEGER NOT NULL,
                label TEXT NOT NULL,
                lat REAL NOT NULL,
                lon REAL NOT NULL,
                category TEXT NOT NULL DEFAULT 'CAMP',
                notes TEXT NOT NULL DEFAULT '',
                accuracy_m REAL NOT NULL DEFAULT 0.0,
                outgoing_trail_json TEXT NOT NULL DEFAULT '[]',
                travel_mode TEXT NOT NULL DEFAULT 'WALK'
            )
        """.trimIndent())
        // Breadcrumbs link to a spot only through spot_id. No foreign key exists, so
        // deleteMarkedSpot removes them explicitly.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS tracer_breadcrumbs (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                spot_id TEXT NOT NULL,
                timestamp_ms INTEGER NOT NULL,
                lat REAL NOT NULL,
                lon REAL NOT NULL,
                speed_kmh REAL NOT NULL DEFAULT 0.0
            )
        """.trimIndent())
        // Serves the spot_id filter used when breadcrumbs are deleted for a spot.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_tracer_bc_spot ON tracer_breadcrumbs(spot_id)")
        // The stops are a JSON string. updated_at drives the newest-first order in
        // loadPlannedTrips.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS saved_trips (
                id TEXT NOT NULL PRIMARY KEY,
                title TEXT NOT NULL,
                stops_json TEXT NOT NULL,
                updated_at INTEGER NOT NULL
            )
        """.trimIndent())
        // Upload queue. created_at_ms sets the oldest-first order in loadPendingTrailUploads.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS pending_trail_uploads (
                id TEXT NOT NULL PRIMARY KEY,
                payload_json TEXT NOT NULL,
                created_at_ms INTEGER NOT NULL
            )
        """.trimIndent())
    }

    /**
     * Records a finished drive twice: as a trip row and as a log book entry with the same id.
     */
    suspend fun saveFreeDriveTrip(
        id: String,
        startedAtMs: Long,
        endedAtMs: Long,
        distanceKm: Double,
        durationMs: Long,
        startLat: Double?,
        startLon: Double?,
        endLat: Double?,
        endLon: Double?,
        trackJson: String,
        notes: String,
    ) = withContext(Dispatchers.IO) {
        // Both inserts share one transaction. Either both rows are written or, if either throws,
        // neither is.
        with(writableDatabase) {
            beginTransaction()
            try {
                // INSERT OR REPLACE means saving the same id again overwrites the earlier trip
                // instead of failing.
                execSQL(
                    """
                    INSERT OR REPLACE INTO free_drive_trips(
                        id, started_at_ms, ended_at_ms, distance_km, duration_ms,
                        start_lat, start_lon, end_lat, end_lon, track_json, notes
                    ) VALUES(?,?,?,?,?,?,?,?,?,?,?)
                    """.trimIndent(),
                    arrayOf(
                        id, startedAtMs, endedAtMs, distanceKm, durationMs,
                        startLat, startLon, endLat, endLon, trackJson, notes,
                    ),
                )
                // The log book copy uses endedAtMs as its timestamp and puts distanceKm in
                // odometer_km. Vehicle fields are left empty and all fuel fields are null.
                execSQL(
                    """
                    INSERT OR REPLACE INTO log_book_entries(
                        id, timestamp_ms, vehicle_id, vehicle_model_name, entry_type,
                        station_name, fuel_type, effective_price_cents, total_cost_dollars,
                        volume_litres, odometer_km, notes
                    ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)
                    """.trimIndent(),
                    arrayOf(id, endedAtMs, "", "", "TRIP_RECORDING", null, null, null, null, null, distanceKm, notes),
                )
                // Without this call, endTransaction in the finally block would roll back both
                // inserts.
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    /**
     * Defaults match the column defaults, so callers passing only the basics get the same values
     * an upgraded row would have.
     */
    suspend fun saveMarkedSpot(
        id: String,
        timestampMs: Long,
        label: String,
        lat: Double,
        lon: Double,
        category: String = "CAMP",
        notes: String = "",
        accuracyMeters: Double = 0.0,
        outgoingTrailJson: String = "[]",
        travelMode: String = "WALK",
    ) = withContext(Dispatchers.IO) {
        // INSERT OR REPLACE overwrites every column of an existing spot with this id, including
        // its trail.
        writableDatabase.execSQL(
            """
            INSERT OR REPLACE INTO marked_spots(
                id, timestamp_ms, label, lat, lon, category, notes, accuracy_m, outgoing_trail_json, travel_mode
            ) VALUES(?,?,?,?,?,?,?,?,?,?)
            """.trimIndent(),
            arrayOf(id, timestampMs, label, lat, lon, category, notes, accuracyMeters, outgoingTrailJson, travelMode),
        )
    }

    /**
     * Blocking insert of only the five original columns. The rest take their column defaults.
     * INSERT OR IGNORE leaves any existing spot with the same id untouched.
     */
    internal fun insertLegacyMarkedSpotBlocking(
        id: String,
        timestampMs: Long,
        label: String,
        lat: Double,
        lon: Double,
    ) {
        writableDatabase.execSQL(
            "INSERT OR IGNORE INTO marked_spots(id, timestamp_ms, label, lat, lon) VALUES(?,?,?,?,?)",
            arrayOf(id, timestampMs, label, lat, lon),
        )
    }

    /**
     * Changes only the trail JSON. An unknown id matches no row and nothing happens.
     */
    suspend fun updateMarkedSpotTrail(id: String, outgoingTrailJson: String) = withContext(Dispatchers.IO) {
        writableDatabase.execSQL(
            "UPDATE marked_spots SET outgoing_trail_json = ? WHERE id = ?",
            arrayOf(outgoingTrailJson, id),
        )
    }

    /**
     * Removes the spot and its breadcrumbs with two separate statements.
     */
    suspend fun deleteMarkedSpot(id: String) = withContext(Dispatchers.IO) {
        with(writableDatabase) {
            execSQL("DELETE FROM marked_spots WHERE id = ?", arrayOf(id))
            execSQL("DELETE FROM tracer_breadcrumbs WHERE spot_id = ?", arrayOf(id))
        }
    }

    /**
     * Returns at most the 40 newest spots, ordered by timestamp_ms descending.
     */
    suspend fun loadMarkedSpots(): List<MarkedSpotRecord> = withContext(Dispatchers.IO) {
        val rows = mutableListOf<MarkedSpotRecord>()
        readableDatabase.rawQuery(
            "SELECT id, timestamp_ms, label, lat, lon, category, notes, accuracy_m, outgoing_trail_json, travel_mode " +
                "FROM marked_spots ORDER BY timestamp_ms DESC LIMIT 40",
            emptyArray(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Null or blank category and trail fall back to the column defaults 'CAMP' and
                // '[]'. A null note becomes an empty string.
                rows += MarkedSpotRecord(
                    id = cursor.getString(0),
                    timestampMs = cursor.getLong(1),
                    label = cursor.getString(2),
                    lat = cursor.getDouble(3),
                    lon = cursor.getDouble(4),
                    category = cursor.getString(5).orEmpty().ifBlank { "CAMP" },
                    notes = cursor.getString(6).orEmpty(),
                    accuracyMeters = cursor.getDouble(7),
                    outgoingTrailJson = cursor.getString(8).orEmpty().ifBlank { "[]" },
                    travelMode = if (cursor.columnCount > 9 && !cursor.isNull(9)) {
                        // A null or blank travel_mode reads as "WALK", the same as the column
                        // default.
                        cursor.getString(9).orEmpty().ifBlank { "WALK" }
                    } else {
                        "WALK"
                    },
                )
            }
        }
        // Empty when the table has no rows, never null.
        rows
    }

    /**
     * Stamps the trip with the current wall-clock time, so re-saving it moves it to the top of
     * loadPlannedTrips.
     */
    suspend fun savePlannedTrip(id: String, title: String, stopsJson: String) {
        savePlannedTripWithTimestamp(id, title, stopsJson, System.currentTimeMillis())
    }

    /**
     * Takes an explicit timestamp, so a caller can save a trip without changing its place in the
     * newest-first order.
     */
    suspend fun savePlannedTripWithTimestamp(
        id: String,
        title: String,
        stopsJson: String,
        updatedAtMs: Long,
    ) = withContext(Dispatchers.IO) {
        // Replacing by id keeps one row per trip.
        writableDatabase.execSQL(
            "INSERT OR REPLACE INTO saved_trips(id, title, stops_json, updated_at) VALUES(?,?,?,?)",
            arrayOf(id, title, stopsJson, updatedAtMs),
        )
    }

    /**
     * At most 30 trips, most recently updated first.
     */
    suspend fun loadPlannedTrips(): List<SavedTripRecord> = withContext(Dispatchers.IO) {
        val rows = mutableListOf<SavedTripRecord>()
        readableDatabase.rawQuery(
            "SELECT id, title, stops_json, updated_at FROM saved_trips ORDER BY updated_at DESC LIMIT 30",
            emptyArray(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Columns are read in SELECT order by position, so changing the SELECT list means
                // changing these indexes too.
                rows += SavedTripRecord(
                    id = cursor.getString(0),
                    title = cursor.getString(1),
                    stopsJson = cursor.getString(2),
                    updatedAtMs = cursor.getLong(3),
                )
            }
        }
        rows
    }

    /**
     * Deletes by id. An unknown id deletes nothing.
     */
    suspend fun deletePlannedTrip(id: String) = withContext(Dispatchers.IO) {
        writableDatabase.execSQL("DELETE FROM saved_trips WHERE id = ?", arrayOf(id))
    }

    /**
     * Upserts by id. Nullable fields of the entry are bound as SQL NULL.
     */
    suspend fun saveLogBookEntry(entry: LogBookEntryRecord) = withContext(Dispatchers.IO) {
        writableDatabase.execSQL(
            """
            INSERT OR REPLACE INTO log_book_entries(
                id, timestamp_ms, vehicle_id, vehicle_model_name, entry_type,
                station_name, fuel_type, effective_price_cents, total_cost_dollars,
                volume_litres, odometer_km, notes
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)
            """.trimIndent(),
            arrayOf(
                entry.id,
                entry.timestampMs,
                entry.vehicleId,
                entry.vehicleModelName,
                entry.entryType,
                entry.stationName,
                entry.fuelType,
                entry.effectivePriceCents,
                entry.totalCostDollars,
                entry.volumeLitres,
                entry.odometerKm,
                entry.notes,
            ),
        )
    }

    /**
     * Newest entries first, capped at limit. The default is 80.
     */
    suspend fun loadLogBookEntries(limit: Int = 80): List<LogBookEntryRecord> =
        withContext(Dispatchers.IO) {
            // The limit is bound as a string. SQLite converts it to an integer for LIMIT.
            val rows = mutableListOf<LogBookEntryRecord>()
            readableDatabase.rawQuery(
                """
                SELECT id, timestamp_ms, vehicle_id, vehicle_model_name, entry_type,
                       station_name, fuel_type, effective_price_cents, total_cost_dollars,
                       volume_litres, odometer_km, notes
                FROM log_book_entries ORDER BY timestamp_ms DESC LIMIT ?
                """.trimIndent(),
                arrayOf(limit.toString()),
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // A null or blank entry_type reads as FUEL_FILLUP, and null vehicle fields
                    // become empty strings.
                    rows += LogBookEntryRecord(
                        id = cursor.getString(0),
                        timestampMs = cursor.getLong(1),
                        vehicleId = cursor.getString(2).orEmpty(),
                        vehicleModelName = cursor.getString(3).orEmpty(),
                        entryType = cursor.getString(4).orEmpty().ifBlank { "FUEL_FILLUP" },
                        stationName = cursor.getString(5)?.takeIf { !cursor.isNull(5) },
                        fuelType = cursor.getString(6)?.takeIf { !cursor.isNull(6) },
                        effectivePriceCents = cursor.getDouble(7).takeIf { !cursor.isNull(7) },
                        totalCostDollars = cursor.getDouble(8).takeIf { !cursor.isNull(8) },
                        volumeLitres = cursor.getDouble(9).takeIf { !cursor.isNull(9) },
                        odometerKm = cursor.getDouble(10).takeIf { !cursor.isNull(10) },
                        notes = cursor.getString(11)?.takeIf { !cursor.isNull(11) },
                    )
                }
            }
            rows
        }

    /**
     * Removes one entry by id. This can also remove the TRIP_RECORDING copy made by
     * saveFreeDriveTrip, because it shares the trip's id.
     */
    suspend fun deleteLogBookEntry(id: String) = withContext(Dispatchers.IO) {
        writableDatabase.execSQL("DELETE FROM log_book_entries WHERE id = ?", arrayOf(id))
    }

    /**
     * Exposes the helper's shared handles for internal callers. SQLiteOpenHelper caches the open
     * database, so these do not open new connections.
     */
    internal fun openReadable(): SQLiteDatabase = readableDatabase
    internal fun openWritable(): SQLiteDatabase = writableDatabase

    /**
     * Stores the value under the composite key "group::key". For example, group hitchnav_prefs and
     * key units give "hitchnav_prefs::units", with the current time as updated_at.
     */
    suspend fun upsertSetting(prefGroup: String, key: String, value: String) = withContext(Dispatchers.IO) {
        writableDatabase.execSQL(
            "INSERT OR REPLACE INTO user_settings(setting_key, pref_group, value_text, updated_at) VALUES(?,?,?,?)",
            arrayOf("$prefGroup::$key", prefGroup, value, System.currentTimeMillis()),
        )
    }

    /**
     * Must build the key the same way as upsertSetting. Returns null when no row matches.
     */
    suspend fun getSetting(prefGroup: String, key: String): String? = withContext(Dispatchers.IO) {
        readableDatabase.rawQuery(
            "SELECT value_text FROM user_settings WHERE setting_key = ?",
            arrayOf("$prefGroup::$key"),
        ).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }
    }

    /**
     * Copies every entry from each named SharedPreferences file into user_settings, using the same
     * composite key as upsertSetting.
     */
    suspend fun syncPreferencesSnapshot(context: Context, groups: List<String> = USER_PREFS_GROUPS) =
        withContext(Dispatchers.IO) {
            val db = writableDatabase
            // One timestamp for the whole batch, so every row written in this sync shares the same
            // updated_at.
            val now = System.currentTimeMillis()
            // One transaction for all inserts. This makes the batch atomic and avoids a separate
            // commit per row.
            db.beginTransaction()
            try {
                // Compiled once and re-bound for each entry, instead of parsing the SQL for every
                // preference.
                db.compileStatement(
                    "INSERT OR REPLACE INTO user_settings(setting_key, pref_group, value_text, updated_at) VALUES(?,?,?,?)",
                ).use { stmt ->
                    for (group in groups) {
                        // Each group is read from its own preferences file. A group with no file
                        // yields an empty map and writes nothing.
                        val prefs = context.applicationContext.getSharedPreferences(group, Context.MODE_PRIVATE)
                        for ((key, rawValue) in prefs.all) {
                            // Null values are skipped. Rows already in the table are never deleted
                            // here, so keys removed from preferences keep their last mirrored
                            // value.
                            val value = rawValue ?: continue
                            // Clears the previous entry's bindings before binding this one.
                            stmt.clearBindings()
                            stmt.bindString(1, "$group::$key")
                            stmt.bindString(2, group)
                            // Every type is stored as its toString form, such as "true" or "42", so
                            // readers must parse the text back.
                            stmt.bindString(3, value.toString())
                            stmt.bindLong(4, now)
                            stmt.executeInsert()
                        }
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }

    /**
     * Replacing by id also resets created_at_ms, which moves a re-enqueued upload to the back of
     * the oldest-first queue.
     */
    suspend fun enqueuePendingTrailUpload(id: String, payloadJson: String, createdAtMs: Long = System.currentTimeMillis()) =
        withContext(Dispatchers.IO) {
            writableDatabase.compileStatement(
                "INSERT OR REPLACE INTO pending_trail_uploads (id, payload_json, created_at_ms) VALUES (?, ?, ?)",
            ).use { stmt ->
                stmt.bindString(1, id)
                // Placeholders are 1-based, matching the column order in the INSERT.
                stmt.bindString(2, payloadJson)
                stmt.bindLong(3, createdAtMs)
                // The statement runs inside use, which closes it as soon as the insert completes.
                stmt.executeInsert()
            }
        }

    /** Pending uploads as (id, payload) pairs, oldest first. */
    suspend fun loadPendingTrailUploads(): List<Pair<String, String>> = withContext(Dispatchers.IO) {
        // Returns at most 50 per call. Callers drain the queue by deleting each sent id and
        // loading again.
        val out = mutableListOf<Pair<String, String>>()
        readableDatabase.rawQuery(
            "SELECT id, payload_json FROM pending_trail_uploads ORDER BY created_at_ms ASC LIMIT 50",
            null,
        ).use { c ->
            while (c.moveToNext()) {
                // Pairs are in SELECT order: id first, payload second.
                out += c.getString(0) to c.getString(1)
            }
        }
        out
    }

    /**
     * Returns the number of rows removed: 1 when the id was queued, 0 when it was not.
     */
    suspend fun deletePendingTrailUpload(id: String): Int = withContext(Dispatchers.IO) {
        writableDatabase.delete("pending_trail_uploads", "id = ?", arrayOf(id))
    }

    /**
     * Blocking lookup. A blank rawNorm returns null without a query. A null or blank universe
     * picks the most-confirmed match in any universe. Otherwise it first tries the exact (rawNorm,
     * universe) pair.
     */
    override fun findAdaptation(rawNorm: String, universe: String?): UserVoiceAdaptation? {
        if (rawNorm.isBlank()) return null
        val db = readableDatabase
        val uni = universe
        val cursor = when {
            // With no universe, ties on confirmed_count are broken by SQLite's own row order.
            uni.isNullOrBlank() -> db.rawQuery(
                "SELECT id, raw_norm, universe, resolved_type, resolved_value, confirmed_count, last_used_epoch_ms " +
                    "FROM user_voice_adaptations WHERE raw_norm = ? ORDER BY confirmed_count DESC LIMIT 1",
                arrayOf(rawNorm),
            )
            else -> {
                // The unique (raw_norm, universe) pair means at most one row can match here.
                db.rawQuery(
                    "SELECT id, raw_norm, universe, resolved_type, resolved_value, confirmed_count, last_used_epoch_ms " +
                        "FROM user_voice_adaptations WHERE raw_norm = ? AND universe = ? LIMIT 1",
                    arrayOf(rawNorm, uni),
                )
            }
        }
        // Returns straight from inside use, which still closes the cursor.
        cursor.use { c ->
            if (c.moveToFirst()) {
                return UserVoiceAdaptation(
                    id = c.getLong(0),
                    rawNorm = c.getString(1),
                    universe = c.getString(2),
                    resolvedType = c.getString(3),
                    resolvedValue = c.getString(4),
                    confirmedCount = c.getInt(5),
                    lastUsedEpochMs = c.getLong(6),
                )
            }
        }
        // No match within the universe: fall back to the best match across all universes.
        if (uni != null && uni.isNotBlank()) {
            // For example, if "home" was confirmed 3 times in universe A and once in B, a lookup
            // with universe C returns the A row.
            db.rawQuery(
                "SELECT id, raw_norm, universe, resolved_type, resolved_value, confirmed_count, last_used_epoch_ms " +
                    "FROM user_voice_adaptations WHERE raw_norm = ? ORDER BY confirmed_count DESC LIMIT 1",
                arrayOf(rawNorm),
            ).use { c ->
                if (c.moveToFirst()) {
                    return UserVoiceAdaptation(
                        id = c.getLong(0),
                        rawNorm = c.getString(1),
                        universe = c.getString(2),
                        resolvedType = c.getString(3),
                        resolvedValue = c.getString(4),
                        confirmedCount = c.getInt(5),
                        lastUsedEpochMs = c.getLong(6),
                    )
                }
            }
        }
        // Reached only when no row has this rawNorm in any universe.
        return null
    }

    /**
     * Blocking upsert. The first confirmation inserts with count 1. Each later call for the same
     * (rawNorm, universe) sets the new resolution and raises the count by one, so a third call
     * leaves it at 3.
     */
    override fun recordAdaptation(
        rawNorm: String,
        universe: String,
        resolvedType: String,
        resolvedValue: String,
        nowMs: Long,
    ) {
        // Blank input is dropped silently, so no empty phrase or empty resolution is ever learned.
        if (rawNorm.isBlank() || resolvedValue.isBlank()) return
        // The excluded values are the ones just bound. The stored resolution always reflects the
        // latest confirmation, while the count keeps its history.
        writableDatabase.execSQL(
            """
            INSERT INTO user_voice_adaptations(raw_norm, universe, resolved_type, resolved_value, confirmed_count, last_used_epoch_ms)
            VALUES(?,?,?,?,1,?)
            ON CONFLICT(raw_norm, universe) DO UPDATE SET
                resolved_type = excluded.resolved_type,
                resolved_value = excluded.resolved_value,
                confirmed_count = confirmed_count + 1,
                last_used_epoch_ms = excluded.last_used_epoch_ms
            """.trimIndent(),
            arrayOf(rawNorm, universe, resolvedType, resolvedValue, nowMs),
        )
    }

    /**
     * Appends one row per miss. Nothing is deduplicated, so repeated misses of the same phrase
     * each get their own row.
     */
    override fun logMissedPhrase(record: MissedPhraseRecord) {
        writableDatabase.execSQL(
            "INSERT INTO missed_phrase_log(created_epoch_ms, raw_hypotheses, locked_universe, gps_lat, gps_lon, best_guess, best_score) " +
                "VALUES(?,?,?,?,?,?,?)",
            arrayOf(
                record.createdEpochMs,
                record.rawHypotheses,
                record.lockedUniverse,
                record.gpsLat,
                record.gpsLon,
                record.bestGuess,
                record.bestScore,
            ),
        )
    }

    /**
     * Empties both voice tables with two separate statements. The schema is kept.
     */
    suspend fun clearVoiceBrainAdaptations() = withContext(Dispatchers.IO) {
        with(writableDatabase) {
            execSQL("DELETE FROM user_voice_adaptations")
            execSQL("DELETE FROM missed_phrase_log")
        }
    }

    // ── v8 Vault ─────────────────────────────────────────────────────────────

    fun saveGarageVehiclesAtomic(rows: List<GarageVehicleRow>) {
        // Replaces the whole garage in one transaction. Readers see either the old list or the new
        // one, never a partial mix.
        writableDatabase.beginTransaction()
        try {
            // Clearing first makes the table match rows exactly. An empty list leaves no vehicles.
            writableDatabase.execSQL("DELETE FROM garage_vehicles")
            rows.forEach { row ->
                writableDatabase.execSQL(
                    """
                    INSERT OR REPLACE INTO garage_vehicles(
                        id, name, preset, spec_json, is_active, is_fleet_locked, updated_at_ms
                    ) VALUES(?,?,?,?,?,?,?)
                    """.trimIndent(),
                    arrayOf(
                        row.id,
                        row.name,
                        row.preset,
                        row.specJson,
                        if (row.isActive) 1 else 0,
                        if (row.isFleetLocked) 1 else 0,
                        row.updatedAtMs,
                    ),
                )
            }
            // Commits the delete and the inserts together. An exception before this point rolls
            // everything back.
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Blocking read with fleet-locked vehicles first, then the oldest update first within each
     * group.
     */
    fun loadGarageVehicles(): List<GarageVehicleRow> {
        val rows = mutableListOf<GarageVehicleRow>()
        readableDatabase.rawQuery(
            "SELECT id, name, preset, spec_json, is_active, is_fleet_locked, updated_at_ms " +
                "FROM garage_vehicles ORDER BY is_fleet_locked DESC, updated_at_ms ASC",
            emptyArray(),
        ).use { c ->
            while (c.moveToNext()) {
                // Flags are stored as integers, and only 1 reads as true.
                rows += GarageVehicleRow(
                    id = c.getString(0),
                    name = c.getString(1),
                    preset = c.getString(2),
                    specJson = c.getString(3),
                    isActive = c.getInt(4) == 1,
                    isFleetLocked = c.getInt(5) == 1,
                    updatedAtMs = c.getLong(6),
                )
            }
        }
        return rows
    }

    /**
     * True only when the migrated_v8 row exists and holds exactly "1". No row, or any other value,
     * gives false.
     */
    fun hasMigratedV8(): Boolean {
        readableDatabase.rawQuery(
            "SELECT value_text FROM user_settings WHERE setting_key = 'migrated_v8' LIMIT 1",
            emptyArray(),
        ).use { c ->
            return c.moveToFirst() && c.getString(0) == "1"
        }
    }

    /**
     * Uses the bare key migrated_v8 with group vault. hasMigratedV8 queries exactly this key.
     */
    fun markMigratedV8() {
        writableDatabase.execSQL(
            "INSERT OR REPLACE INTO user_settings(setting_key, pref_group, value_text, updated_at) " +
                "VALUES('migrated_v8', 'vault', '1', ?)",
            arrayOf(System.currentTimeMillis()),
        )
    }

    /**
     * Always writes id 1, which the CHECK constraint requires. Each save replaces the single
     * session row.
     */
    override fun saveActiveNavSession(record: ActiveNavSessionRecord) {
        writableDatabase.execSQL(
            """
            INSERT OR REPLACE INTO active_nav_session(
                id, dest_name, dest_lat, dest_lon, waypoints_json, geometry_mode, avoid_dirt, active_step_index, saved_at_ms
            ) VALUES(1,?,?,?,?,?,?,?,?)
            """.trimIndent(),
            arrayOf(
                record.destName,
                record.destLat,
                record.destLon,
                record.waypointsJson,
                record.geometryMode,
                if (record.avoidDirt) 1 else 0,
                record.activeStepIndex,
                record.savedAtMs,
            ),
        )
    }

    /**
     * Returns null when no session is stored. A blank geometry_mode reads as "ROAD".
     */
    override fun loadActiveNavSession(): ActiveNavSessionRecord? {
        readableDatabase.rawQuery(
            "SELECT dest_name, dest_lat, dest_lon, waypoints_json, geometry_mode, avoid_dirt, active_step_index, saved_at_ms " +
                "FROM active_nav_session WHERE id = 1 LIMIT 1",
            emptyArray(),
        ).use { c ->
            if (!c.moveToFirst()) return null
            // avoid_dirt is true only when the stored integer is 1.
            return ActiveNavSessionRecord(
                destName = c.getString(0),
                destLat = c.getDouble(1),
                destLon = c.getDouble(2),
                waypointsJson = c.getString(3),
                geometryMode = c.getString(4).orEmpty().ifBlank { "ROAD" },
                avoidDirt = c.getInt(5) == 1,
                activeStepIndex = c.getInt(6),
                savedAtMs = c.getLong(7),
            )
        }
    }

    /**
     * Empties the single-row table, so the next loadActiveNavSession returns null.
     */
    override fun clearActiveNavSession() {
        writableDatabase.execSQL("DELETE FROM active_nav_session")
    }

    /**
     * Replaces by id. Saving with deleted set marks the favorite as deleted, which hides it from
     * loadFavorites while keeping the row.
     */
    fun saveFavorite(fav: SavedFavoriteRecord) {
        writableDatabase.execSQL(
            """
            INSERT OR REPLACE INTO saved_favorites(
                id, poi_id, name, category, lat, lon, notes, deleted, updated_at_ms
            ) VALUES(?,?,?,?,?,?,?,?,?)
            """.trimIndent(),
            arrayOf(
                fav.id,
                fav.poiId,
                fav.name,
                fav.category,
                fav.lat,
                fav.lon,
                fav.notes,
                if (fav.deleted) 1 else 0,
                fav.updatedAtMs,
            ),
        )
    }

    /**
     * Returns only rows with deleted = 0, newest update first, with no limit.
     */
    fun loadFavorites(): List<SavedFavoriteRecord> {
        val rows = mutableListOf<SavedFavoriteRecord>()
        readableDatabase.rawQuery(
            "SELECT id, poi_id, name, category, lat, lon, notes, deleted, updated_at_ms " +
                "FROM saved_favorites WHERE deleted = 0 ORDER BY updated_at_ms DESC",
            emptyArray(),
        ).use { c ->
            while (c.moveToNext()) {
                // Null poi_id and notes become empty strings, and a blank category becomes "CAMP",
                // matching the column defaults.
                rows += SavedFavoriteRecord(
                    id = c.getString(0),
                    poiId = c.getString(1).orEmpty(),
                    name = c.getString(2),
                    category = c.getString(3).orEmpty().ifBlank { "CAMP" },
                    lat = c.getDouble(4),
                    lon = c.getDouble(5),
                    notes = c.getString(6).orEmpty(),
                    deleted = c.getInt(7) == 1,
                    updatedAtMs = c.getLong(8),
                )
            }
        }
        return rows
    }

    /**
     * Keeps a single snapshot row at id 1. Each call overwrites the state and ice JSON together.
     */
    fun saveTripGuardianSnapshot(stateJson: String, iceJson: String, updatedAtMs: Long = System.currentTimeMillis()) {
        writableDatabase.execSQL(
            "INSERT OR REPLACE INTO trip_guardian_state(id, state_json, ice_json, updated_at_ms) VALUES(1, ?, ?, ?)",
            arrayOf(stateJson, iceJson, updatedAtMs),
        )
    }

    /** Wipes Partition B only. Returns surviving fleet-locked vehicle count. */
    override fun wipePartitionBAtomic(): Int {
        // Stays 0 if the count query returns no row.
        var keptFleetCount = 0
        // All deletes and the count run in one transaction. A failure rolls back every delete and
        // the exception propagates, so no count is returned.
        writableDatabase.beginTransaction()
        try {
            // Fleet-locked vehicles survive. Every other vehicle is removed.
            writableDatabase.execSQL("DELETE FROM garage_vehicles WHERE is_fleet_locked = 0")
            writableDatabase.execSQL("DELETE FROM trip_guardian_state")
            writableDatabase.execSQL("DELETE FROM saved_favorites")
            writableDatabase.execSQL("DELETE FROM active_nav_session")
            // The remaining deletes empty the personal tables in full. user_settings,
            // discount_rules, pronunciation_overrides and pending_trail_uploads are not touched
            // here.
            writableDatabase.execSQL("DELETE FROM log_book_entries")
            writableDatabase.execSQL("DELETE FROM free_drive_trips")
            writableDatabase.execSQL("DELETE FROM marked_spots")
            writableDatabase.execSQL("DELETE FROM tracer_breadcrumbs")
            writableDatabase.execSQL("DELETE FROM saved_trips")
            writableDatabase.execSQL("DELETE FROM user_voice_adaptations")
            writableDatabase.execSQL("DELETE FROM missed_phrase_log")
            // Counted inside the transaction, after the deletes, so it reports what survived. For
            // example, 3 vehicles with 1 locked returns 1.
            writableDatabase.rawQuery(
                "SELECT COUNT(*) FROM garage_vehicles WHERE is_fleet_locked = 1",
                emptyArray(),
            ).use { c ->
                if (c.moveToFirst()) keptFleetCount = c.getInt(0)
            }
            // Marks the transaction for commit. endTransaction in the finally block then commits,
            // or rolls back if this line was never reached.
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
        return keptFleetCount
    }
}
