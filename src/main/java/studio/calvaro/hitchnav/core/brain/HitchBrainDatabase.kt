/*
 * Gives read access to a prebuilt SQLite knowledge base, copied from the app's assets into private
 * storage, through the BrainDataSource interface. ensureInitialized must run first. Under a mutex
 * it extracts the asset when the file is missing, too small or outdated, then opens it. It also
 * starts a background job that builds a trigram table from terms and tier-1 places, unless
 * brain_meta already marks that table as built. Every query reads the shared volatile db handle
 * and returns an empty list or null until the handle is set, and the trigram lookups also return
 * nothing until trigramsBuilt is true.
 */
package studio.calvaro.hitchnav.core.brain

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.util.zip.GZIPInputStream
import kotlin.io.copyTo
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Device-resident Hitch Brain database. The prebuilt SQLite is extracted from assets to
 * filesDir on first run (transparently gunzipping the asset when it is gzip-compressed),
 * opened with write-ahead logging, and accessed by direct SQL.
 */
class HitchBrainDatabase private constructor(private val appContext: Context) : BrainDataSource {

    @Volatile
    private var db: SQLiteDatabase? = null
    /**
     * Mirrors the trigrams_built row in brain_meta: set false after each extraction, set true once
     * the background build finishes, and checked by both trigram finders.
     */
    @Volatile
    private var trigramsBuilt: Boolean = false
    /**
     * Serialises whole initialization runs so two callers cannot extract or open the file at the
     * same time.
     */
    private val initMutex = Mutex()
    /**
     * SupervisorJob keeps a failed trigram build from cancelling the scope, so a later
     * ensureInitialized call can launch another build.
     */
    private val bgScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The most recently launched trigram build, read and written only under initMutex.
     */
    private var trigramJob: Job? = null

    /**
     * Returns true only when a handle is open at the end; a failed extraction or open propagates
     * as an exception rather than returning false.
     */
    suspend fun ensureInitialized(): Boolean = withContext(Dispatchers.IO) {
        initMutex.withLock {
            val target = dbFile()
            target.parentFile?.mkdirs()
            // Re-extracts when the file is missing, is shorter than 1,000,000 bytes, or its stored
            // revision or asset size differs from the bundled ones. The open handle is closed
            // first so the file can be replaced.
            if (!target.exists() || target.length() < 1_000_000L || isBundledNewer(target)) {
                closeQuietly()
                extractBundledAssetAtomically(target)
            }
            // Opens only when no usable handle exists, so repeated calls after a success reuse the
            // same connection.
            if (db?.isOpen != true) {
                val opened = SQLiteDatabase.openDatabase(
                    target.absolutePath, null, SQLiteDatabase.OPEN_READWRITE,
                )
                // Both tuning steps are best effort; if either fails, the database stays open with
                // its default journaling or sync setting.
                runCatching { opened.enableWriteAheadLogging() }
                runCatching { opened.rawQuery("PRAGMA synchronous=NORMAL", null).use { it.moveToFirst() } }
                db = opened
                // The flag is read from the opened file itself, so a database that already ships
                // with trigrams never launches the build.
                trigramsBuilt = readMetaFromDb(opened, META_TRIGRAMS_BUILT) == "1"
            }
            // The build runs outside the mutex, so this method returns before it completes;
            // callers needing fuzzy lookups should check trigramsReady.
            if (!trigramsBuilt && trigramJob?.isActive != true) {
                trigramJob = bgScope.launch { runCatching { buildTrigramsIfNeeded() }.onFailure { Log.w(TAG, "Background trigram index error", it) } }
            }
            db?.isOpen == true
        }
    }

    override fun isReady(): Boolean = db?.isOpen == true
    /**
     * True only when the flag is set and a handle is open, so a closed database reports false even
     * after a build.
     */
    override fun trigramsReady(): Boolean = trigramsBuilt && isReady()

    /**
     * Returns the size of the first asset, plain before gzipped, whose descriptor opens and
     * reports a positive length, else -1; any failure to open a descriptor counts as absent.
     */
    private fun bundledAssetLength(): Long =
        listOf(ASSET_PLAIN_PATH, ASSET_GZ_PATH).firstNotNullOfOrNull { path ->
            runCatching { appContext.assets.openFd(path).use { it.length }.takeIf { it > 0L } }.getOrNull()
        } ?: -1L

    /**
     * Tries the plain asset before the gzipped one and returns the first that opens; error throws
     * IllegalStateException when neither opens, which aborts extraction.
     */
    private fun openBundledAssetStream(): InputStream {
        listOf(ASSET_PLAIN_PATH, ASSET_GZ_PATH).forEach { path ->
            runCatching { appContext.assets.open(path) }.getOrNull()?.let { return it }
        }
        error("Could not open bundled brain asset $ASSET_PLAIN_PATH or $ASSET_GZ_PATH")
    }

    /**
     * Peeks at two bytes and rewinds, so the caller receives the stream from its first byte either
     * way; mark(4) keeps reset valid after the two reads. Example: an asset starting 1f 8b is
     * wrapped in GZIPInputStream, and any other start is returned buffered as is.
     */
    private fun openAutoDecompressed(rawIn: InputStream): InputStream {
        val input = BufferedInputStream(rawIn, 65536)
        input.mark(4)
        val b0 = input.read()
        val b1 = input.read()
        input.reset()
        return if (b0 == 0x1f && b1 == 0x8b) GZIPInputStream(input, 65536) else input
    }

    /**
     * A stored revision below BUNDLED_BRAIN_REV always forces re-extraction. With equal revisions,
     * a changed asset length does, unless the length is unknown (-1), in which case the installed
     * copy is kept. Example: stored 4 against bundled 5 returns true without touching the asset.
     */
    private fun isBundledNewer(existingFile: File): Boolean {
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (prefs.getInt(KEY_INSTALLED_REV, 0) < BUNDLED_BRAIN_REV) return true
        // A missing key reads as 0, which differs from any positive asset length.
        val installedBytes = prefs.getLong(KEY_BUNDLED_GZ_BYTES, 0L)
        val bundledBytes = bundledAssetLength()
        return bundledBytes > 0L && installedBytes != bundledBytes
    }

    /**
     * Writes the decompressed data to a temp file and only afterwards swaps it in; an interruption
     * during the copy leaves the previous database in place and a .tmp file that the next run
     * deletes first.
     */
    private fun extractBundledAssetAtomically(targetFile: File) {
        val tmp = File(targetFile.parentFile, "$DB_FILE_NAME.tmp")
        if (tmp.exists()) tmp.delete()
        openBundledAssetStream().use { raw ->
            openAutoDecompressed(raw).use { input ->
                tmp.outputStream().use { output ->
                    input.copyTo(output, 65536)
                    // Flushes the written bytes to storage before the temp file is renamed.
                    output.fd.sync()
                }
            }
        }
        // The WAL and shared-memory files belong to the previous database; left behind, SQLite
        // could apply old WAL pages to the new file when it opens.
        File(targetFile.parentFile, "$DB_FILE_NAME-wal").delete()
        File(targetFile.parentFile, "$DB_FILE_NAME-shm").delete()
        if (targetFile.exists()) targetFile.delete()
        // When the rename fails, the temp file is copied over the target and then removed, which
        // reaches the same end state in two steps.
        if (!tmp.renameTo(targetFile)) {
            tmp.copyTo(targetFile, overwrite = true)
            tmp.delete()
        }
        // This recorded length is what isBundledNewer compares on later runs; it is -1 when no
        // descriptor can be read, and apply writes the preferences asynchronously.
        val bundledBytes = bundledAssetLength()
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putInt(KEY_INSTALLED_REV, BUNDLED_BRAIN_REV)
            .putLong(KEY_BUNDLED_GZ_BYTES, bundledBytes)
            .apply()
        // A freshly extracted file has not been checked for trigrams yet, so the flag stays false
        // until ensureInitialized reads brain_meta from it.
        trigramsBuilt = false
        Log.i(TAG, "Extracted bundled $DB_FILE_NAME (${targetFile.length()} bytes)")
    }

    /**
     * Returns early when no handle is open or brain_meta already marks the index as built.
     * Otherwise it recreates brain_trigrams, fills it in batched transactions, indexes it and
     * writes the meta marker last, so a build that dies partway is repeated in full next time.
     */
    private suspend fun buildTrigramsIfNeeded() = withContext(Dispatchers.IO) {
        val database = db ?: return@withContext
        if (readMetaFromDb(database, META_TRIGRAMS_BUILT) == "1") {
            trigramsBuilt = true
            return@withContext
        }
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS brain_trigrams (
                gram TEXT NOT NULL,
                target_table INTEGER NOT NULL,
                target_id INTEGER NOT NULL,
                lang TEXT NOT NULL
            )
            """.trimIndent()
        )
        // Clears rows left by an earlier interrupted build; duplicate grams would inflate the hit
        // counts the trigram queries rank by.
        database.execSQL("DELETE FROM brain_trigrams")
        val insert = database.compileStatement(
            "INSERT INTO brain_trigrams(gram, target_table, target_id, lang) VALUES (?,?,?,?)"
        )
        var insertCount = 0
        // Commits the running transaction every 4000 inserts to keep it small.
        fun flushIfLarge() {
            // Counts every insert and commits at each multiple of 4,000, then reopens a
            // transaction so the finally block always has one to end. Example: insert number 4,000
            // commits rows 1 to 4,000 and resets the counter to 0.
            insertCount += 1
            if (insertCount % 4_000 == 0) {
                database.setTransactionSuccessful()
                database.endTransaction()
                // Non-exclusive transactions let readers keep querying under write-ahead logging
                // while the build writes.
                database.beginTransactionNonExclusive()
                insertCount = 0
            }
        }
        database.beginTransactionNonExclusive()
        try {
            // Only terms open to fuzzy matching and at least four characters long are indexed;
            // exact_only terms are skipped.
            database.rawQuery("SELECT id, lang, term_norm FROM brain_terms WHERE deleted = 0 AND exact_only = 0 AND LENGTH(term_norm) >= 4", null).use { cur ->
                while (cur.moveToNext()) {
                    val id = cur.getLong(0)
                    val lang = cur.getString(1)
                    // One row per gram returned by trigramsFor, tagged with TABLE_TERMS so term
                    // and place rows share the table.
                    for (gram in HitchPhonetics.trigramsFor(cur.getString(2))) {
                        insert.clearBindings()
                        insert.bindString(1, gram)
                        insert.bindLong(2, TABLE_TERMS.toLong())
                        insert.bindLong(3, id)
                        insert.bindString(4, lang)
                        insert.executeInsert()
                        flushIfLarge()
                    }
                }
            }
            // Only tier-1 places of four or more characters are indexed, all stored under lang
            // "en"; findPlacesByTrigrams does not filter on lang.
            database.rawQuery("SELECT id, name_norm FROM brain_places WHERE deleted = 0 AND place_tier = 1 AND LENGTH(name_norm) >= 4", null).use { cur ->
                while (cur.moveToNext()) {
                    val id = cur.getLong(0)
                    for (gram in HitchPhonetics.trigramsFor(cur.getString(1))) {
                        insert.clearBindings()
                        insert.bindString(1, gram)
                        insert.bindLong(2, TABLE_PLACES.toLong())
                        insert.bindLong(3, id)
                        insert.bindString(4, "en")
                        insert.executeInsert()
                        flushIfLarge()
                    }
                }
            }
            // Marks the final partial batch for commit; if anything threw, endTransaction rolls
            // back only that batch, and committed batches are deleted on the next attempt.
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
            runCatching { insert.close() }
        }
        // Created after the bulk load so inserts need not maintain it; its leading columns match
        // the filters in the trigram queries.
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_trigrams_lookup ON brain_trigrams(gram, target_table, lang)")
        // The marker lives in the database file itself, so it survives restarts and disappears
        // whenever the file is re-extracted.
        database.execSQL("INSERT OR REPLACE INTO brain_meta(key, value) VALUES (?, ?)", arrayOf(META_TRIGRAMS_BUILT, "1"))
        trigramsBuilt = true
        Log.i(TAG, "Built local brain_trigrams index")
    }

    /**
     * Returns every non-deleted concept; a NULL fallback_concept_id becomes null, and
     * confirm_by_default counts as true only when it is 1.
     */
    override fun getAllConcepts(): List<BrainConcept> {
        val database = db ?: return emptyList()
        val out = ArrayList<BrainConcept>(80)
        database.rawQuery(
            "SELECT concept_id, domain, hard_wall_group, fallback_concept_id, poi_categories_csv, confirm_by_default FROM brain_concepts WHERE deleted = 0",
            null,
        ).use { cur ->
            while (cur.moveToNext()) {
                out.add(
                    BrainConcept(
                        conceptId = cur.getString(0),
                        domain = cur.getString(1),
                        hardWallGroup = cur.getString(2),
                        fallbackConceptId = if (cur.isNull(3)) null else cur.getString(3),
                        poiCategoriesCsv = cur.getString(4),
                        confirmByDefault = cur.getInt(5) == 1,
                    )
                )
            }
        }
        return out
    }

    /**
     * Sorted by word count, then priority, both descending, so multi-word triggers come before
     * single words and higher priority breaks ties.
     */
    override fun getUniverses(lang: String): List<BrainUniverseTrigger> {
        val database = db ?: return emptyList()
        val out = ArrayList<BrainUniverseTrigger>()
        database.rawQuery(
            "SELECT id, lang, universe, trigger_norm, phonetic_strict, phonetic_broad, priority, is_prefix_only, word_count FROM brain_universes WHERE lang = ? AND deleted = 0 ORDER BY word_count DESC, priority DESC",
            arrayOf(lang),
        ).use { cur ->
            while (cur.moveToNext()) {
                out.add(
                    BrainUniverseTrigger(
                        id = cur.getLong(0),
                        lang = cur.getString(1),
                        universe = cur.getString(2),
                        triggerNorm = cur.getString(3),
                        phoneticStrict = cur.getString(4),
                        phoneticBroad = cur.getString(5),
                        priority = cur.getInt(6),
                        isPrefixOnly = cur.getInt(7) == 1,
                        wordCount = cur.getInt(8),
                    )
                )
            }
        }
        return out
    }

    /**
     * Sorted by word count, then character length, both descending; for example, a three-word
     * wrapper precedes any two-word one.
     */
    override fun getWrappers(lang: String): List<BrainWrapper> {
        val database = db ?: return emptyList()
        val out = ArrayList<BrainWrapper>()
        database.rawQuery(
            "SELECT id, lang, wrapper_norm, wrapper_type, maps_to, word_count FROM brain_wrappers WHERE lang = ? AND deleted = 0 ORDER BY word_count DESC, LENGTH(wrapper_norm) DESC",
            arrayOf(lang),
        ).use { cur ->
            while (cur.moveToNext()) {
                out.add(
                    BrainWrapper(
                        id = cur.getLong(0),
                        lang = cur.getString(1),
                        wrapperNorm = cur.getString(2),
                        wrapperType = cur.getString(3),
                        mapsTo = if (cur.isNull(4)) null else cur.getString(4),
                        wordCount = cur.getInt(5),
                    )
                )
            }
        }
        return out
    }

    /**
     * Longest misheard text first, so a longer repair comes before a shorter one that may be
     * contained in it.
     */
    override fun getAsrRepairs(lang: String): List<BrainAsrRepair> {
        val database = db ?: return emptyList()
        val out = ArrayList<BrainAsrRepair>()
        database.rawQuery(
            "SELECT id, lang, universe, wrong_norm, canonical_norm, confidence_penalty FROM brain_asr_repairs WHERE lang = ? AND deleted = 0 ORDER BY LENGTH(wrong_norm) DESC",
            arrayOf(lang),
        ).use { cur ->
            while (cur.moveToNext()) {
                out.add(
                    BrainAsrRepair(
                        id = cur.getLong(0),
                        lang = cur.getString(1),
                        universe = cur.getString(2),
                        wrongNorm = cur.getString(3),
                        canonicalNorm = cur.getString(4),
                        confidencePenalty = cur.getDouble(5),
                    )
                )
            }
        }
        return out
    }

    /**
     * Has no ORDER BY, so row order is whatever SQLite returns.
     */
    override fun getControls(lang: String): List<BrainControl> {
        val database = db ?: return emptyList()
        val out = ArrayList<BrainControl>()
        database.rawQuery(
            "SELECT id, lang, phrase_norm, control_type, phonetic_strict, phonetic_broad FROM brain_controls WHERE lang = ? AND deleted = 0",
            arrayOf(lang),
        ).use { cur ->
            while (cur.moveToNext()) {
                out.add(
                    BrainControl(
                        id = cur.getLong(0),
                        lang = cur.getString(1),
                        phraseNorm = cur.getString(2),
                        controlType = cur.getString(3),
                        phoneticStrict = cur.getString(4),
                        phoneticBroad = cur.getString(5),
                    )
                )
            }
        }
        return out
    }

    /**
     * Returns at most one term; when several rows match, the choice is whichever SQLite returns
     * first.
     */
    override fun findExactTerm(lang: String, termNorm: String): BrainTerm? {
        val database = db ?: return null
        return database.rawQuery(
            "SELECT $TERM_COLS FROM brain_terms WHERE lang = ? AND term_norm = ? AND deleted = 0 LIMIT 1",
            arrayOf(lang, termNorm),
        ).use { cur -> if (cur.moveToFirst()) readTerm(cur) else null }
    }

    override fun findTermsByPhonetic(
        lang: String,
        phoneticStrict: String,
        phoneticBroad: String,
        compactStrict: String,
        compactBroad: String,
        limit: Int,
    ): List<BrainTerm> {
        // Matches a term when any one of the four phonetic keys is equal, skips exact_only rows,
        // and applies no ordering before the limit.
        val database = db ?: return emptyList()
        val out = ArrayList<BrainTerm>()
        database.rawQuery(
            """
            SELECT $TERM_COLS FROM brain_terms
            WHERE lang = ? AND deleted = 0 AND exact_only = 0
              AND (phonetic_strict = ? OR phonetic_broad = ? OR compact_strict = ? OR compact_broad = ?)
            LIMIT ?
            """.trimIndent(),
            arrayOf(lang, phoneticStrict, phoneticBroad, compactStrict, compactBroad, limit.toString()),
        ).use { cur ->
            while (cur.moveToNext()) out.add(readTerm(cur))
        }
        return out
    }

    override fun findTermsByTrigrams(lang: String, grams: List<String>, limit: Int): List<BrainTerm> {
        val database = db ?: return emptyList()
        if (!trigramsBuilt || grams.isEmpty()) return emptyList()
        // Duplicate grams are dropped and at most 48 are bound, capping the IN list. The subquery
        // ranks target ids by shared grams and applies the limit before deleted and exact_only
        // rows are removed, so fewer than limit terms can come back.
        val uniqueGrams = grams.distinct().take(48)
        val placeholders = uniqueGrams.joinToString(",") { "?" }
        // Arguments must follow placeholder order: target_table, lang, grams, limit. Example:
        // grams [abc, bcd] give [1, lang, abc, bcd, limit].
        val args = ArrayList<String>(uniqueGrams.size + 3)
        args.add(TABLE_TERMS.toString())
        args.add(lang)
        args.addAll(uniqueGrams)
        args.add(limit.toString())
        val sql = """
            SELECT $TERM_COLS_PREFIXED FROM brain_terms b
            JOIN (
                SELECT target_id, COUNT(*) AS hits
                FROM brain_trigrams
                WHERE target_table = ? AND lang = ? AND gram IN ($placeholders)
                GROUP BY target_id
                ORDER BY hits DESC
                LIMIT ?
            ) t ON t.target_id = b.id
            WHERE b.deleted = 0 AND b.exact_only = 0
        """.trimIndent()
        // The outer query has no ORDER BY, so the hit ranking from the subquery is not guaranteed
        // in the returned list.
        val out = ArrayList<BrainTerm>()
        database.rawQuery(sql, args.toTypedArray()).use { cur ->
            while (cur.moveToNext()) out.add(readTerm(cur))
        }
        return out
    }

    /**
     * Several places can share a normalized name, so all matches are returned, highest pop_rank
     * first.
     */
    override fun findExactPlaces(nameNorm: String): List<BrainPlace> {
        val database = db ?: return emptyList()
        val out = ArrayList<BrainPlace>()
        database.rawQuery(
            "SELECT $PLACE_COLS FROM brain_places WHERE name_norm = ? AND deleted = 0 ORDER BY pop_rank DESC",
            arrayOf(nameNorm),
        ).use { cur ->
            while (cur.moveToNext()) out.add(readPlace(cur))
        }
        return out
    }

    override fun findPlacesByPhonetic(
        phoneticStrict: String,
        phoneticBroad: String,
        compactStrict: String,
        compactBroad: String,
        limit: Int,
    ): List<BrainPlace> {
        // Any of the four phonetic keys matching is enough; rows are sorted by pop_rank descending
        // before the limit, so the best-ranked matches survive it.
        val database = db ?: return emptyList()
        val out = ArrayList<BrainPlace>()
        database.rawQuery(
            """
            SELECT $PLACE_COLS FROM brain_places
            WHERE deleted = 0
              AND (phonetic_strict = ? OR phonetic_broad = ? OR compact_strict = ? OR compact_broad = ?)
            ORDER BY pop_rank DESC
            LIMIT ?
            """.trimIndent(),
            arrayOf(phoneticStrict, phoneticBroad, compactStrict, compactBroad, limit.toString()),
        ).use { cur ->
            while (cur.moveToNext()) out.add(readPlace(cur))
        }
        return out
    }

    override fun findPlacesByTrigrams(grams: List<String>, limit: Int): List<BrainPlace> {
        val database = db ?: return emptyList()
        if (!trigramsBuilt || grams.isEmpty()) return emptyList()
        // Ranks like the term variant but has no language filter, so the arguments are
        // TABLE_PLACES, the grams, then the limit.
        val uniqueGrams = grams.distinct().take(48)
        val placeholders = uniqueGrams.joinToString(",") { "?" }
        val args = ArrayList<String>(uniqueGrams.size + 2)
        args.add(TABLE_PLACES.toString())
        args.addAll(uniqueGrams)
        args.add(limit.toString())
        val sql = """
            SELECT $PLACE_COLS_PREFIXED FROM brain_places p
            JOIN (
                SELECT target_id, COUNT(*) AS hits
                FROM brain_trigrams
                WHERE target_table = ? AND gram IN ($placeholders)
                GROUP BY target_id
                ORDER BY hits DESC
                LIMIT ?
            ) t ON t.target_id = p.id
            WHERE p.deleted = 0
        """.trimIndent()
        val out = ArrayList<BrainPlace>()
        database.rawQuery(sql, args.toTypedArray()).use { cur ->
            while (cur.moveToNext()) out.add(readPlace(cur))
        }
        return out
    }

    override fun findTier2PlacesInBox(
        minLat: Double,
        maxLat: Double,
        minLon: Double,
        maxLon: Double,
        limit: Int,
    ): List<BrainPlace> {
        // BETWEEN makes the box inclusive on every edge; if a minimum exceeds its maximum, no row
        // matches.
        val database = db ?: return emptyList()
        val out = ArrayList<BrainPlace>()
        database.rawQuery(
            "SELECT $PLACE_COLS FROM brain_places WHERE place_tier = 2 AND lat BETWEEN ? AND ? AND lon BETWEEN ? AND ? AND deleted = 0 ORDER BY pop_rank DESC LIMIT ?",
            arrayOf(minLat.toString(), maxLat.toString(), minLon.toString(), maxLon.toString(), limit.toString()),
        ).use { cur ->
            while (cur.moveToNext()) out.add(readPlace(cur))
        }
        return out
    }

    /**
     * Returns null before initialization or when the key has no row.
     */
    override fun getMetaValue(key: String): String? {
        val database = db ?: return null
        return readMetaFromDb(database, key)
    }

    private fun readMetaFromDb(database: SQLiteDatabase, key: String): String? =
        database.rawQuery("SELECT value FROM brain_meta WHERE key = ?", arrayOf(key)).use { cur ->
            if (cur.moveToFirst()) cur.getString(0) else null
        }

    /**
     * Column positions follow TERM_COLS and TERM_COLS_PREFIXED; reordering either list without
     * this mapping mislabels fields.
     */
    private fun readTerm(cur: Cursor): BrainTerm = BrainTerm(
        id = cur.getLong(0),
        lang = cur.getString(1),
        termNorm = cur.getString(2),
        conceptId = cur.getString(3),
        subValue = if (cur.isNull(4)) null else cur.getString(4),
        phoneticStrict = cur.getString(5),
        phoneticBroad = cur.getString(6),
        compactStrict = cur.getString(7),
        compactBroad = cur.getString(8),
        exactOnly = cur.getInt(9) == 1,
        biasPriority = cur.getInt(10),
        wordCount = cur.getInt(11),
    )

    /**
     * Column positions follow PLACE_COLS and PLACE_COLS_PREFIXED and must change together with
     * them.
     */
    private fun readPlace(cur: Cursor): BrainPlace = BrainPlace(
        id = cur.getLong(0),
        nameDisplay = cur.getString(1),
        nameNorm = cur.getString(2),
        state = cur.getString(3),
        postcode = cur.getString(4),
        lat = cur.getDouble(5),
        lon = cur.getDouble(6),
        placeType = cur.getString(7),
        popRank = cur.getInt(8),
        phoneticStrict = cur.getString(9),
        phoneticBroad = cur.getString(10),
        compactStrict = cur.getString(11),
        compactBroad = cur.getString(12),
        wordCount = cur.getInt(13),
    )

    /**
     * Lives under filesDir/brain, which ensureInitialized creates before extracting.
     */
    private fun dbFile(): File = File(appContext.filesDir, "brain/$DB_FILE_NAME")

    /**
     * Close errors are swallowed and the field is always cleared, so the next ensureInitialized
     * call opens a fresh handle.
     */
    private fun closeQuietly() {
        runCatching { db?.close() }
        db = null
    }

    companion object {
        private const val TAG = "HitchBrainDb"
        private const val DB_FILE_NAME = "hitch_brain.db"
        private const val ASSET_PLAIN_PATH = "brain/$DB_FILE_NAME"
        private const val ASSET_GZ_PATH = "brain/$DB_FILE_NAME.gz"
        private const val PREFS_NAME = "hitch_brain_meta"
        private const val KEY_INSTALLED_REV = "installed_brain_rev"
        private const val KEY_BUNDLED_GZ_BYTES = "bundled_gz_bytes"
        private const val META_TRIGRAMS_BUILT = "trigrams_built"
        /**
         * Values stored in brain_trigrams.target_table to tell term rows from place rows.
         */
        private const val TABLE_TERMS = 1
        private const val TABLE_PLACES = 2
        private const val TERM_COLS =
            "id, lang, term_norm, concept_id, sub_value, phonetic_strict, phonetic_broad, compact_strict, compact_broad, exact_only, bias_priority, word_count"
        private const val TERM_COLS_PREFIXED =
            "b.id, b.lang, b.term_norm, b.concept_id, b.sub_value, b.phonetic_strict, b.phonetic_broad, b.compact_strict, b.compact_broad, b.exact_only, b.bias_priority, b.word_count"
        private const val PLACE_COLS =
            "id, name_display, name_norm, state, postcode, lat, lon, place_type, pop_rank, phonetic_strict, phonetic_broad, compact_strict, compact_broad, word_count"
        private const val PLACE_COLS_PREFIXED =
            "p.id, p.name_display, p.name_norm, p.state, p.postcode, p.lat, p.lon, p.place_type, p.pop_rank, p.phonetic_strict, p.phonetic_broad, p.compact_strict, p.compact_broad, p.word_count"

        // Raising this forces re-extraction of the bundled database.
        const val BUNDLED_BRAIN_REV: Int = 5

        @Volatile
        private var instance: HitchBrainDatabase? = null

        /**
         * Double-checked locking yields one instance per process and keeps only the application
         * context, so no shorter-lived context is retained.
         */
        fun getInstance(context: Context): HitchBrainDatabase =
            instance ?: synchronized(this) {
                instance ?: HitchBrainDatabase(context.applicationContext).also { instance = it }
            }
    }
}
