/*
 * Stores a user's personal voice memory in SQLite: corrected speech-recognition results, taught
 * slang, accept/reject counts for habits, and named places. One instance is shared across the
 * process, and every repository call moves to the IO dispatcher. Reads wrap their queries in
 * runCatching, so any database error gives null or a possibly partial list instead of an
 * exception. Writes use insert-with-replace on unique keys, which makes each insert act as an
 * upsert. topExamples combines rows from three tables into phrase/frame-JSON pairs, and
 * normalizeKey builds the lookup keys; for example "Bob’s Café!" becomes "bob's caf", because
 * accented letters turn into spaces.
 */
package studio.calvaro.hitchnav.core.voice.memory

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import studio.calvaro.hitchnav.core.voice.MeaningFrame

/**
 * HitchVoiceMemoryDb — SQLite persistence for the 4 memory tables.
 */
class HitchVoiceMemoryDb private constructor(context: Context)
    : SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, DATABASE_VERSION),
      VoiceMemoryRepository {

    companion object {
        const val DATABASE_NAME = "hitch_voice_memory.db"
        const val DATABASE_VERSION = 1

        /**
         * Double-checked locking: the volatile read skips the lock once the helper exists, and the
         * second null check inside synchronized stops two racing callers from each building a
         * helper. Only the application context is kept, so no Activity is held for the life of the
         * process.
         */
        @Volatile private var instance: HitchVoiceMemoryDb? = null
        fun getInstance(context: Context): HitchVoiceMemoryDb = instance ?: synchronized(this) {
            instance ?: HitchVoiceMemoryDb(context.applicationContext).also { instance = it }
        }

        /** Normalize an utterance for stable key matching (lowercase, strip punctuation, collapse space). */
        fun normalizeKey(raw: String): String = raw.lowercase()
            .replace("’", "'")
            .replace(Regex("[^a-z0-9' ]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()

        /**
         * Lists the four user tables; the optional full-text table is not among them.
         */
        @Suppress("RedundantExplicitType")
        val TABLE_NAMES: List<String> = listOf(
            "personal_asr_fixes",
            "personal_slang",
            "habit_priors",
            "personal_places"
        )

        /**
         * Returns an empty list for null, blank or malformed JSON instead of throwing. optString
         * turns non-string elements into text, and entries that are blank after trimming are
         * dropped, so ["NAV", " ", 3] gives ["NAV", "3"].
         */
        internal fun parseConcepts(raw: String?): List<String> {
            if (raw.isNullOrBlank()) return emptyList()
            return runCatching {
                val arr = JSONArray(raw)
                buildList { for (i in 0 until arr.length()) { val s = arr.optString(i, "").trim(); if (s.isNotEmpty()) add(s) } }
            }.getOrDefault(emptyList())
        }
    }

    /**
     * onConfigure runs each time a connection opens, before onCreate, so the journal mode applies
     * to every session.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        runCatching { db.rawQuery("PRAGMA journal_mode=TRUNCATE", null).use { it.moveToFirst() } }
    }

    /**
     * Every statement uses IF NOT EXISTS, so running this again on an existing file does no harm.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS personal_asr_fixes (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                raw_asr_text TEXT NOT NULL,
                normalized_key TEXT NOT NULL,
                confirmed_intent TEXT NOT NULL,
                confirmed_concepts_json TEXT NOT NULL DEFAULT '[]',
                confirmed_place TEXT,
                confirm_count INTEGER NOT NULL DEFAULT 1,
                reject_count INTEGER NOT NULL DEFAULT 0,
                updated_at_ms INTEGER NOT NULL
            )
            """.trimIndent()
        )
        // This unique index makes CONFLICT_REPLACE in the record methods delete any older row with
        // the same normalized key and insert a fresh row with a new id.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_asr_norm ON personal_asr_fixes(normalized_key)")

        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS personal_slang (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                phrase TEXT NOT NULL,
                normalized_key TEXT NOT NULL,
                meaning_frame_json TEXT NOT NULL,
                source TEXT NOT NULL DEFAULT 'explicit_teach',
                confirm_count INTEGER NOT NULL DEFAULT 1,
                reject_count INTEGER NOT NULL DEFAULT 0,
                updated_at_ms INTEGER NOT NULL
            )
            """.trimIndent()
        )
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_slang_norm ON personal_slang(normalized_key)")

        // The composite primary key is the only uniqueness on this table, and bumpHabit's replace
        // relies on it to keep one row per context and preference pair.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS habit_priors (
                context_key TEXT NOT NULL,
                preference_key TEXT NOT NULL,
                accept_count INTEGER NOT NULL DEFAULT 0,
                reject_count INTEGER NOT NULL DEFAULT 0,
                updated_at_ms INTEGER NOT NULL,
                PRIMARY KEY (context_key, preference_key)
            )
            """.trimIndent()
        )

        // alias is the primary key and normalized_alias is unique as well, so a replace can remove
        // a different row whose normalized alias collides with the new one.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS personal_places (
                alias TEXT PRIMARY KEY,
                normalized_alias TEXT NOT NULL,
                display_name TEXT NOT NULL,
                lat REAL NOT NULL,
                lon REAL NOT NULL,
                notes TEXT NOT NULL DEFAULT '',
                updated_at_ms INTEGER NOT NULL
            )
            """.trimIndent()
        )
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_places_norm ON personal_places(normalized_alias)")

        // FTS5 table (fail-soft when FTS5 unsupported).
        runCatching {
            // FTS5 is not built into every SQLite, so a failure here is ignored and the other
            // tables still get created; clearAll guards its delete of this table for the same
            // reason.
            db.execSQL(
                "CREATE VIRTUAL TABLE IF NOT EXISTS voice_memory_fts USING fts5(phrase, normalized_key UNINDEXED)"
            )
        }
    }

    /**
     * The schema is at version 1, so no migration steps exist.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    // ── VoiceMemoryRepository (suspend API) ──────────────────────

    override suspend fun findExactAsr(normalizedKey: String): PersonalAsrFix? = withContext(Dispatchers.IO) {
        // Column positions in the SELECT must match the getter indexes below; a null
        // confirmed_place is read as Kotlin null through isNull.
        runCatching {
            readableDatabase.rawQuery(
                "SELECT id, raw_asr_text, normalized_key, confirmed_intent, confirmed_concepts_json, confirmed_place, confirm_count, reject_count, updated_at_ms FROM personal_asr_fixes WHERE normalized_key = ? LIMIT 1",
                arrayOf(normalizedKey)
            ).use { c ->
                if (c.moveToFirst()) PersonalAsrFix(
                    id = c.getLong(0), rawAsrText = c.getString(1), normalizedKey = c.getString(2),
                    confirmedIntent = c.getString(3), confirmedConceptsJson = c.getString(4),
                    confirmedPlace = if (c.isNull(5)) null else c.getString(5),
                    confirmCount = c.getInt(6), rejectCount = c.getInt(7), updatedAtMs = c.getLong(8)
                ) else null
            }
        }.getOrNull()
    }

    override suspend fun findExactSlang(normalizedKey: String): PersonalSlang? = withContext(Dispatchers.IO) {
        runCatching {
            readableDatabase.rawQuery(
                "SELECT id, phrase, normalized_key, meaning_frame_json, source, confirm_count, reject_count, updated_at_ms FROM personal_slang WHERE normalized_key = ? LIMIT 1",
                arrayOf(normalizedKey)
            ).use { c ->
                if (c.moveToFirst()) PersonalSlang(
                    id = c.getLong(0), phrase = c.getString(1), normalizedKey = c.getString(2),
                    meaningFrameJson = c.getString(3), source = c.getString(4),
                    confirmCount = c.getInt(5), rejectCount = c.getInt(6), updatedAtMs = c.getLong(7)
                ) else null
            }
        }.getOrNull()
    }

    /**
     * The ORDER BY expression "normalized_key LIKE ?" evaluates to 1 or 0, so prefix matches sort
     * before other rows. SQLite LIKE ignores ASCII case, and any % or _ in the query acts as a
     * wildcard. Each query is limited on its own, and later queries only fill the slots left over.
     * With limit 3, two slang rows and one ASR row fill the list and places are never read.
     * distinctBy keeps the first pair for each phrase, so slang wins over an identical ASR text,
     * and the result can come out shorter than limit. An error partway through keeps the pairs
     * already gathered.
     */
    override suspend fun topExamples(normalizedQuery: String, limit: Int): List<Pair<String, String>> = withContext(Dispatchers.IO) {
        val out = ArrayList<Pair<String, String>>(limit)
        runCatching {
            // 1) slang, prefix matches first
            readableDatabase.rawQuery(
                "SELECT phrase, meaning_frame_json FROM personal_slang WHERE reject_count = 0 AND confirm_count >= 1 ORDER BY (normalized_key LIKE ?) DESC, confirm_count DESC LIMIT ?",
                arrayOf("$normalizedQuery%", limit.toString())
            ).use { c -> while (c.moveToNext()) out += c.getString(0) to c.getString(1) }
            // 2) asr fixes
            readableDatabase.rawQuery(
                "SELECT raw_asr_text, confirmed_intent, confirmed_concepts_json, confirmed_place FROM personal_asr_fixes WHERE reject_count = 0 AND confirm_count >= 2 ORDER BY (normalized_key LIKE ?) DESC, confirm_count DESC LIMIT ?",
                arrayOf("$normalizedQuery%", limit.toString())
            ).use { c ->
                while (c.moveToNext() && out.size < limit) {
                    // ASR fixes have no stored frame, so one is built from the row: the confirmed
                    // intent in upper case, the parsed concepts and the nullable place, with the
                    // fixed remaining arguments shown.
                    val frame = MeaningFrame(
                        false,
                        c.getString(1).uppercase(),
                        parseConcepts(c.getString(2)),
                        if (c.isNull(3)) null else c.getString(3),
                        null, null, "en-AU", 0.90f
                    )
                    out += c.getString(0) to frame.toJson()
                }
            }
            // 3) personal places
            readableDatabase.rawQuery(
                "SELECT alias, display_name, lat, lon FROM personal_places WHERE normalized_alias LIKE ? ORDER BY updated_at_ms DESC LIMIT ?",
                arrayOf("$normalizedQuery%", limit.toString())
            ).use { c ->
                while (c.moveToNext() && out.size < limit) {
                    // A place alias is turned into a NAVIGATE frame that carries the display name,
                    // so place matches read like navigation examples.
                    val frame = MeaningFrame(
                        false, "NAVIGATE", listOf("NAVIGATION", "LOCATION"),
                        c.getString(1), "NOW", null, "en-AU", 0.95f
                    )
                    out += c.getString(0) to frame.toJson()
                }
            }
        }
        out.distinctBy { it.first }.take(limit)
    }

    /**
     * Slang phrases with no rejections come first, ordered by confirmation count; the most
     * recently updated place aliases then fill up to limit. distinct() can leave fewer than limit
     * entries when a slang phrase and an alias are the same text.
     */
    override suspend fun biasingPhrases(limit: Int): List<String> = withContext(Dispatchers.IO) {
        val out = ArrayList<String>(limit)
        runCatching {
            readableDatabase.rawQuery(
                "SELECT phrase FROM personal_slang WHERE reject_count = 0 ORDER BY confirm_count DESC LIMIT ?",
                arrayOf(limit.toString())
            ).use { c -> while (c.moveToNext() && out.size < limit) out += c.getString(0) }
            // fill remaining with the most recently updated place aliases
            readableDatabase.rawQuery(
                "SELECT alias FROM personal_places ORDER BY updated_at_ms DESC LIMIT ?",
                arrayOf(limit.toString())
            ).use { c -> while (c.moveToNext() && out.size < limit) out += c.getString(0) }
        }
        out.distinct()
    }

    /**
     * The read and the write run in separate statements, not in one transaction. For a row that
     * already exists, only confirm_count and updated_at_ms change, so its original text, intent,
     * concepts and place are kept. Unlike the reads, a database error here is thrown to the
     * caller.
     */
    override suspend fun recordAsrFix(rawAsrText: String, normalizedKey: String, confirmedIntent: String, confirmedConceptsJson: String, confirmedPlace: String?, nowMs: Long): Unit = withContext(Dispatchers.IO) {
        val existing = findExactAsrSync(writableDatabase, normalizedKey)
        if (existing == null) {
            val cv = ContentValues().apply {
                put("raw_asr_text", rawAsrText); put("normalized_key", normalizedKey)
                put("confirmed_intent", confirmedIntent); put("confirmed_concepts_json", confirmedConceptsJson)
                put("confirmed_place", confirmedPlace); put("confirm_count", 1); put("reject_count", 0)
                put("updated_at_ms", nowMs)
            }
            writableDatabase.insertWithOnConflict("personal_asr_fixes", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
        } else {
            val cv = ContentValues().apply {
                put("confirm_count", existing.confirmCount + 1); put("updated_at_ms", nowMs)
            }
            writableDatabase.update("personal_asr_fixes", cv, "id = ?", arrayOf(existing.id.toString()))
        }
    }

    /**
     * A replace deletes the old row, so re-teaching a phrase resets confirm_count to 1 and
     * reject_count to 0 and assigns a new id.
     */
    override suspend fun recordSlang(phrase: String, normalizedKey: String, frameJson: String, source: String, nowMs: Long): Unit = withContext(Dispatchers.IO) {
        val cv = ContentValues().apply {
            put("phrase", phrase); put("normalized_key", normalizedKey)
            put("meaning_frame_json", frameJson); put("source", source)
            put("confirm_count", 1); put("reject_count", 0); put("updated_at_ms", nowMs)
        }
        writableDatabase.insertWithOnConflict("personal_slang", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Each rejection adds 2 and each acceptance adds 1. From a stored 3 accepts and 2 rejects, a
     * rejection gives 3 and 4, and an acceptance gives 4 and 2; a pair with no row starts from 0
     * and 0.
     */
    override suspend fun bumpHabit(contextKey: String, preferenceKey: String, accepted: Boolean, nowMs: Long): Unit = withContext(Dispatchers.IO) {
        val existing = readHabit(writableDatabase, contextKey, preferenceKey)
        val accept = (existing?.acceptCount ?: 0) + if (accepted) 1 else 0
        val reject = (existing?.rejectCount ?: 0) + if (accepted) 0 else 2 // rejection weighted heavier
        val cv = ContentValues().apply {
            put("context_key", contextKey); put("preference_key", preferenceKey)
            put("accept_count", accept); put("reject_count", reject); put("updated_at_ms", nowMs)
        }
        writableDatabase.insertWithOnConflict("habit_priors", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * The replace overwrites every column for the alias, so notes or coordinates not passed again
     * are lost.
     */
    override suspend fun upsertPersonalPlace(alias: String, normalizedAlias: String, displayName: String, lat: Double, lon: Double, notes: String, nowMs: Long): Unit = withContext(Dispatchers.IO) {
        val cv = ContentValues().apply {
            put("alias", alias); put("normalized_alias", normalizedAlias)
            put("display_name", displayName); put("lat", lat); put("lon", lon)
            put("notes", notes); put("updated_at_ms", nowMs)
        }
        writableDatabase.insertWithOnConflict("personal_places", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    // ── Inspector/forget ────────────────────────────────────────────────
    override suspend fun listAsrFixes(): List<PersonalAsrFix> = withContext(Dispatchers.IO) {
        // The list methods return rows newest first; an error leaves the list empty or holding
        // whatever rows were read before it.
        val out = ArrayList<PersonalAsrFix>()
        runCatching {
            readableDatabase.rawQuery("SELECT id, raw_asr_text, normalized_key, confirmed_intent, confirmed_concepts_json, confirmed_place, confirm_count, reject_count, updated_at_ms FROM personal_asr_fixes ORDER BY updated_at_ms DESC", null)
                .use { c -> while (c.moveToNext()) out += PersonalAsrFix(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), if (c.isNull(5)) null else c.getString(5), c.getInt(6), c.getInt(7), c.getLong(8)) }
        }
        out
    }

    override suspend fun listSlang(): List<PersonalSlang> = withContext(Dispatchers.IO) {
        val out = ArrayList<PersonalSlang>()
        runCatching {
            readableDatabase.rawQuery("SELECT id, phrase, normalized_key, meaning_frame_json, source, confirm_count, reject_count, updated_at_ms FROM personal_slang ORDER BY updated_at_ms DESC", null)
                .use { c -> while (c.moveToNext()) out += PersonalSlang(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getInt(5), c.getInt(6), c.getLong(7)) }
        }
        out
    }

    override suspend fun listHabits(): List<VoiceHabitPrior> = withContext(Dispatchers.IO) {
        val out = ArrayList<VoiceHabitPrior>()
        runCatching {
            readableDatabase.rawQuery("SELECT context_key, preference_key, accept_count, reject_count, updated_at_ms FROM habit_priors ORDER BY updated_at_ms DESC", null)
                .use { c -> while (c.moveToNext()) out += VoiceHabitPrior(c.getString(0), c.getString(1), c.getInt(2), c.getInt(3), c.getLong(4)) }
        }
        out
    }

    override suspend fun listPersonalPlaces(): List<PersonalPlace> = withContext(Dispatchers.IO) {
        val out = ArrayList<PersonalPlace>()
        runCatching {
            readableDatabase.rawQuery("SELECT alias, normalized_alias, display_name, lat, lon, notes, updated_at_ms FROM personal_places ORDER BY updated_at_ms DESC", null)
                .use { c -> while (c.moveToNext()) out += PersonalPlace(c.getString(0), c.getString(1), c.getString(2), c.getDouble(3), c.getDouble(4), c.getString(5), c.getLong(6)) }
        }
        out
    }

    /**
     * The count of deleted rows is dropped, so deleting an id that does not exist does nothing and
     * reports nothing.
     */
    override suspend fun deleteAsrFix(id: Long) = withContext(Dispatchers.IO) { writableDatabase.delete("personal_asr_fixes", "id = ?", arrayOf(id.toString())).let { Unit } }
    override suspend fun deleteSlang(id: Long) = withContext(Dispatchers.IO) { writableDatabase.delete("personal_slang", "id = ?", arrayOf(id.toString())).let { Unit } }
    override suspend fun deleteHabit(contextKey: String, preferenceKey: String) = withContext(Dispatchers.IO) { writableDatabase.delete("habit_priors", "context_key = ? AND preference_key = ?", arrayOf(contextKey, preferenceKey)).let { Unit } }
    override suspend fun deletePersonalPlace(alias: String) = withContext(Dispatchers.IO) { writableDatabase.delete("personal_places", "alias = ?", arrayOf(alias)).let { Unit } }

    /**
     * All four tables are emptied inside one transaction, so either all of them clear or, if a
     * delete throws, none do.
     */
    override suspend fun clearAll() = withContext(Dispatchers.IO) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            listOf("personal_asr_fixes", "personal_slang", "habit_priors", "personal_places").forEach {
                db.delete(it, null, null)
            }
            // The full-text table may not exist, so failure of this delete is caught and does not
            // abort the transaction.
            runCatching { db.delete("voice_memory_fts", null, null) }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    // ── helpers ───────────────────────────────────────────────

    private fun findExactAsrSync(db: SQLiteDatabase, normalizedKey: String): PersonalAsrFix? = runCatching {
        // Takes an already opened database so recordAsrFix can do the lookup inside its own IO
        // block without another context switch; errors give null, which leads to an insert.
        db.rawQuery(
            "SELECT id, raw_asr_text, normalized_key, confirmed_intent, confirmed_concepts_json, confirmed_place, confirm_count, reject_count, updated_at_ms FROM personal_asr_fixes WHERE normalized_key = ? LIMIT 1",
            arrayOf(normalizedKey)
        ).use { c ->
            if (c.moveToFirst()) PersonalAsrFix(
                c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                if (c.isNull(5)) null else c.getString(5), c.getInt(6), c.getInt(7), c.getLong(8)
            ) else null
        }
    }.getOrNull()

    /**
     * Returns null both when the pair has no row and on error, so bumpHabit then counts from zero.
     */
    private fun readHabit(db: SQLiteDatabase, contextKey: String, preferenceKey: String): VoiceHabitPrior? = runCatching {
        db.rawQuery(
            "SELECT context_key, preference_key, accept_count, reject_count, updated_at_ms FROM habit_priors WHERE context_key = ? AND preference_key = ? LIMIT 1",
            arrayOf(contextKey, preferenceKey)
        ).use { c ->
            if (c.moveToFirst()) VoiceHabitPrior(c.getString(0), c.getString(1), c.getInt(2), c.getInt(3), c.getLong(4)) else null
        }
    }.getOrNull()
}
