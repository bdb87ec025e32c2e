/*
 * Keeps a local SQLite record, per carrier, antenna mode and grid cell, of whether mobile coverage
 * was seen working or dropping, and turns those counts into a verdict for map and lookup code.
 * Local observations go into two tables in one transaction: truth_cells, which is read for
 * verdicts, and telemetry_outbox, which flushTelemetryOutbox later posts to the coverage API and
 * then clears. Two sync paths pull server data into truth_cells: syncNamcIfDue replaces the whole
 * set of NAMC flags at most once a day, and syncRegionTelemetry merges crowd counts for a padded
 * viewport. The network and database methods swallow failures and fall back to UNKNOWN, empty
 * results, false or zero, so callers never see exceptions from here.
 */
package studio.calvaro.hitchnav.tools.coverage

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import studio.calvaro.hitchnav.core.data.MobileCarrier
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * A process-wide singleton; all state is the lazily opened database helper and the in-memory
 * debounce map, so every call site shares one database connection.
 */
object CoverageTruthStore {
    private const val TAG = "CoverageTruthStore"

    private const val API_BASE = "https://coverage-api.example"

    /**
     * Cell size in degrees. Both axes use the same step, so a cell is 0.02 degrees on each side.
     */
    const val GRID_DEG = 0.02
    /**
     * The MIN/MAX grid bounds below are in cell units, not degrees, and are checked by
     * isValidAustralianGrid before any read or write.
     */
    const val MIN_AU_GX = 5500
    const val MAX_AU_GX = 7800
    const val MIN_AU_GY = -2300
    const val MAX_AU_GY = -450
    private const val DB_NAME = "coverage_truth.db"
    private const val DB_VERSION = 1
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private const val NAMC_SYNC_INTERVAL_MS = 24L * 60L * 60L * 1000L
    /**
     * Minimum gap between region syncs that share the same debounce key.
     */
    private const val REGION_SYNC_DEBOUNCE_MS = 60_000L
    /**
     * Most outbox cells sent in one POST body.
     */
    private const val MAX_UPLOAD_BATCH = 200
    /**
     * Cap on each outbox counter per cell, so a cell that keeps reporting cannot grow its pending
     * upload without bound.
     */
    private const val MAX_OUTBOX_PER_CELL = 50

    /**
     * Volatile so the double-checked lock in db() sees a helper that another thread has fully
     * published.
     */
    @Volatile private var dbHelper: TruthDbHelper? = null

    /**
     * Last sync time per debounce key, kept only in memory, so the debounce resets when the
     * process restarts. It is a concurrent map because region syncs run on the IO dispatcher.
     */
    private val regionSyncTimestamps = ConcurrentHashMap<String, Long>()

    /**
     * Double-checked locking creates at most one helper. The helper holds the application context
     * so that a shorter-lived Activity context passed in is not retained.
     */
    private fun db(context: Context): TruthDbHelper =
        dbHelper ?: synchronized(this) {
            dbHelper ?: TruthDbHelper(context.applicationContext).also { dbHelper = it }
        }

    /**
     * floor, not truncation, keeps cells contiguous across zero and for negative values. For
     * example, lat -33.87 / 0.02 = -1693.5 becomes -1694, and lon 150.013 / 0.02 = 7500.65 becomes
     * 7500.
     */
    fun gridX(lon: Double): Int = floor(lon / GRID_DEG).toInt()
    fun gridY(lat: Double): Int = floor(lat / GRID_DEG).toInt()

    /**
     * Measured hits outrank the NAMC flag, and the dropout rule is tested first. For example, ok=1
     * and drop=3 gives 3 > 2, so CONFIRMED_DEAD. With ok=3 and drop=1 the dead rule fails because
     * 1 < 2, and the ok rule gives 3 > 2, so CONFIRMED_OK. With ok=2 and drop=1 neither rule
     * holds, so the result falls to the NAMC flag or UNKNOWN.
     */
    fun evaluateTruthCellVerdict(namcFlag: Int, okHits: Int, dropHits: Int): TruthCellVerdict = when {
        // Needs at least two drops and more than twice as many drops as oks. The same expression
        // is repeated in SQL in queryDropoutCellsInBounds, so change both together.
        dropHits >= 2 && dropHits > okHits * 2 -> TruthCellVerdict.CONFIRMED_DEAD
        okHits >= 3 && okHits > dropHits * 2 -> TruthCellVerdict.CONFIRMED_OK
        // Only reached when the hit counts are too few or too mixed to decide.
        namcFlag == 1 -> TruthCellVerdict.NAMC_NON_ALIGNED
        else -> TruthCellVerdict.UNKNOWN
    }

    /**
     * Reads one truth_cells row by its full primary key. A missing row counts as zero hits with no
     * flag, so a cell that has never been seen is UNKNOWN.
     */
    fun lookupCell(
        context: Context,
        carrier: MobileCarrier,
        extAntenna: Boolean,
        lat: Double,
        lon: Double
    ): TruthCellVerdict {
        val gx = gridX(lon)
        val gy = gridY(lat)
        // Points outside the bounds are never stored, so they go straight to UNKNOWN without
        // opening the database.
        if (!isValidAustralianGrid(gx, gy)) return TruthCellVerdict.UNKNOWN
        return try {
            val rdb = db(context).readableDatabase
            var namcFlag: Int
            var okHits: Int
            var dropHits: Int
            // The three vars are always assigned inside the use block, on both branches, before
            // the verdict is computed.
            rdb.rawQuery(
                "SELECT namc_flag, ok_hits, drop_hits FROM truth_cells " +
                    "WHERE carrier = ? AND ext_antenna = ? AND grid_x = ? AND grid_y = ?",
                arrayOf(carrier.name, if (extAntenna) "1" else "0", gx.toString(), gy.toString())
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    namcFlag = cursor.getInt(0)
                    okHits = cursor.getInt(1)
                    dropHits = cursor.getInt(2)
                } else {
                    namcFlag = 0
                    okHits = 0
                    dropHits = 0
                }
            }
            // NAMC flags are stored on ext_antenna = 0 rows; external-antenna lookups fall back to them.
            if (extAntenna && namcFlag == 0) {
                rdb.rawQuery(
                    "SELECT namc_flag FROM truth_cells WHERE carrier = ? AND ext_antenna = 0 AND grid_x = ? AND grid_y = ?",
                    arrayOf(carrier.name, gx.toString(), gy.toString())
                ).use { if (it.moveToFirst()) namcFlag = it.getInt(0) }
            }
            evaluateTruthCellVerdict(namcFlag, okHits, dropHits)
        } catch (_: Throwable) {
            TruthCellVerdict.UNKNOWN
        }
    }

    /**
     * Grid cells in a viewport that have known dropout / NAMC non-aligned signal for any [carriers].
     */
    fun queryDropoutCellsInBounds(
        context: Context,
        carriers: Set<MobileCarrier>,
        extAntenna: Boolean,
        minLat: Double,
        maxLat: Double,
        minLon: Double,
        maxLon: Double,
        limit: Int = 600
    ): List<Pair<Int, Int>> {
        // An empty IN () list would be invalid SQL, so an empty carrier set returns early.
        if (carriers.isEmpty()) return emptyList()
        // Cell bounds are inclusive on both ends, matching BETWEEN in the query. A viewport edge
        // that falls inside a cell includes that whole cell.
        val gxMin = gridX(minLon)
        val gxMax = gridX(maxLon)
        val gyMin = gridY(minLat)
        val gyMax = gridY(maxLat)
        // Builds one "?" placeholder per carrier so carrier names are bound, not spliced into the
        // SQL. The argument order must stay carriers, then ext, the four bounds and the limit.
        val carrierList = carriers.joinToString(",") { "?" }
        val carrierArgs = carriers.map { it.name }
        val ext = if (extAntenna) "1" else "0"
        return try {
            val cells = ArrayList<Pair<Int, Int>>(64)
            // The second WHERE line also admits ext_antenna = 0 rows that carry a NAMC flag, which
            // matches the fallback in lookupCell for external-antenna lookups. DISTINCT collapses
            // cells reported by several carriers or both antenna modes into one pair, and LIMIT
            // applies after that.
            db(context).readableDatabase.rawQuery(
                """
                SELECT DISTINCT grid_x, grid_y
                FROM truth_cells
                WHERE carrier IN ($carrierList)
                  AND (ext_antenna = ? OR (ext_antenna = 0 AND namc_flag = 1))
                  AND grid_x BETWEEN ? AND ?
                  AND grid_y BETWEEN ? AND ?
                  AND ((drop_hits >= 2 AND drop_hits > ok_hits * 2) OR namc_flag = 1)
                LIMIT ?
                """.trimIndent(),
                (carrierArgs + listOf(ext, gxMin.toString(), gxMax.toString(), gyMin.toString(), gyMax.toString(), limit.toString())).toTypedArray()
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    cells.add(cursor.getInt(0) to cursor.getInt(1))
                }
            }
            cells
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * Records one observation. Invalid cells are dropped silently, and a database failure is only
     * logged, so the caller never fails on this path.
     */
    fun recordLocalObservation(
        context: Context,
        carrier: MobileCarrier,
        extAntenna: Boolean,
        lat: Double,
        lon: Double,
        hasService: Boolean
    ) {
        val gx = gridX(lon)
        val gy = gridY(lat)
        if (!isValidAustralianGrid(gx, gy)) return
        val okInc = if (hasService) 1 else 0
        val dropInc = if (hasService) 0 else 1
        val updatedAt = System.currentTimeMillis()
        try {
            val wdb = db(context).writableDatabase
            // Both upserts share one transaction, so a cell is never counted locally without also
            // being queued for upload, or the other way round.
            wdb.beginTransaction()
            try {
                // The outbox counters are capped at MAX_OUTBOX_PER_CELL each. For example, a cell
                // at ok_count 50 stays at 50 after another ok.
                wdb.execSQL(
                    """
                    INSERT INTO telemetry_outbox (carrier, ext_antenna, grid_x, grid_y, ok_count, drop_count)
                    VALUES (?, ?, ?, ?, ?, ?)
                    ON CONFLICT(carrier, ext_antenna, grid_x, grid_y) DO UPDATE SET
                      ok_count = MIN($MAX_OUTBOX_PER_CELL, ok_count + excluded.ok_count),
                      drop_count = MIN($MAX_OUTBOX_PER_CELL, drop_count + excluded.drop_count)
                    """.trimIndent(),
                    arrayOf(carrier.name, if (extAntenna) 1 else 0, gx, gy, if (hasService) 1 else 0, if (hasService) 0 else 1)
                )
                // The local truth_cells counters are not capped, and each call adds exactly one to
                // either ok_hits or drop_hits.
                wdb.execSQL(
                    """
                    INSERT INTO truth_cells (carrier, ext_antenna, grid_x, grid_y, namc_flag, ok_hits, drop_hits, updated_at)
                    VALUES (?, ?, ?, ?, 0, ?, ?, ?)
                    ON CONFLICT(carrier, ext_antenna, grid_x, grid_y) DO UPDATE SET
                      ok_hits = ok_hits + excluded.ok_hits,
                      drop_hits = drop_hits + excluded.drop_hits,
                      updated_at = excluded.updated_at
                    """.trimIndent(),
                    arrayOf(carrier.name, if (extAntenna) 1 else 0, gx, gy, okInc, dropInc, updatedAt)
                )
                wdb.setTransactionSuccessful()
            } finally {
                wdb.endTransaction()
            }
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to record local coverage observation", t)
        }
    }

    /**
     * Returns true when the NAMC set was confirmed current (304) or replaced (200). It returns
     * false when skipped for the interval, on any other status, or on any error.
     */
    suspend fun syncNamcIfDue(context: Context, force: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val meta = readSyncMeta(context)
        // A zero last-sync time, which is what readSyncMeta returns when there is no row or the
        // read fails, always counts as due. For example, a sync 23 hours ago is skipped unless
        // force is set.
        if (!force && meta.namcLastSyncMs > 0 && now - meta.namcLastSyncMs < NAMC_SYNC_INTERVAL_MS) {
            return@withContext false
        }
        try {
            val url = URL("$API_BASE/api/coverage-truth/namc")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 20_000
                // A conditional GET lets the server answer 304 when the stored ETag still matches,
                // so no body is downloaded.
                if (meta.namcEtag.isNotBlank()) setRequestProperty("If-None-Match", meta.namcEtag)
            }
            val code = conn.responseCode
            // On 304 only the timestamp moves, which restarts the 24-hour interval while the flags
            // stay as they are.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                conn.disconnect()
                writeSyncMeta(context, meta.copy(namcLastSyncMs = now))
                return@withContext true
            }
            // Other statuses leave the sync metadata untouched, so the next call tries again
            // instead of waiting a day.
            if (code != HttpURLConnection.HTTP_OK) {
                conn.disconnect()
                return@withContext false
            }
            val etag = conn.getHeaderField("ETag").orEmpty()
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            val root = JSONObject(body)
            // If the response has no publishedDate, the stored value is kept.
            val publishedDate = root.optString("publishedDate", meta.namcPublishedDate)
            val cells = root.optJSONArray("cells") ?: JSONArray()
            val parsed = ArrayList<Triple<String, Int, Int>>(cells.length())
            for (i in 0 until cells.length()) {
                // Each entry may be an array [carrier, gx, gy] or an object with carrier, gx and
                // gy keys. Any other type is skipped. A missing coordinate defaults to
                // Int.MIN_VALUE, which always fails the grid check.
                when (val entry = cells.opt(i)) {
                    is JSONArray -> {
                        val carrier = entry.optString(0, "").trim().uppercase(Locale.ROOT)
                        val gx = entry.optInt(1, Int.MIN_VALUE)
                        val gy = entry.optInt(2, Int.MIN_VALUE)
                        if (carrier.isNotEmpty() && isValidAustralianGrid(gx, gy)) {
                            parsed.add(Triple(carrier, gx, gy))
                        }
                    }
                    is JSONObject -> {
                        val carrier = entry.optString("carrier", "").trim().uppercase(Locale.ROOT)
                        val gx = entry.optInt("gx", Int.MIN_VALUE)
                        val gy = entry.optInt("gy", Int.MIN_VALUE)
                        if (carrier.isNotEmpty() && isValidAustralianGrid(gx, gy)) {
                            parsed.add(Triple(carrier, gx, gy))
                        }
                    }
                }
            }
            // Replacement happens only after the whole body has parsed, so a malformed response
            // throws before any flag is cleared.
            val wdb = db(context).writableDatabase
            replaceNamcFlagsInDb(wdb, parsed, now)
            writeSyncMeta(
                context,
                meta.copy(
                    namcEtag = etag,
                    namcPublishedDate = publishedDate,
                    namcLastSyncMs = now
                )
            )
            true
        } catch (t: Throwable) {
            Log.w(TAG, "NAMC sync skipped: ${t.message}")
            false
        }
    }

    /**
     * Replaces the full set of NAMC flags atomically, so readers see either the old set or the new
     * one. An empty list clears every flag.
     */
    internal fun replaceNamcFlagsInDb(
        wdb: SQLiteDatabase,
        cells: List<Triple<String, Int, Int>>,
        nowMs: Long = System.currentTimeMillis()
    ) {
        wdb.beginTransaction()
        try {
            // Flags are cleared, not the rows, so local ok and drop hits on a previously flagged
            // cell survive.
            wdb.execSQL("UPDATE truth_cells SET namc_flag = 0 WHERE namc_flag = 1")
            // New flags always go on ext_antenna = 0 rows. On conflict only the flag and timestamp
            // change, which leaves existing hit counts as they were.
            val stmt = wdb.compileStatement(
                "INSERT INTO truth_cells (carrier, ext_antenna, grid_x, grid_y, namc_flag, ok_hits, drop_hits, updated_at)\n" +
                    "VALUES (?, 0, ?, ?, 1, 0, 0, ?)\n" +
                    "ON CONFLICT(carrier, ext_antenna, grid_x, grid_y) DO UPDATE SET\n" +
                    "  namc_flag = 1,\n" +
                    "  updated_at = excluded.updated_at"
            )
            for ((carrier, gx, gy) in cells) {
                stmt.clearBindings()
                stmt.bindString(1, carrier)
                stmt.bindLong(2, gx.toLong())
                stmt.bindLong(3, gy.toLong())
                stmt.bindLong(4, nowMs)
                stmt.executeInsert()
            }
            wdb.setTransactionSuccessful()
        } finally {
            wdb.endTransaction()
        }
    }

    /**
     * Pulls crowd counts for a viewport and merges them into truth_cells. A null carrier or
     * extAntenna leaves that query parameter out and also appears in the debounce key as ALL or
     * ANY.
     */
    suspend fun syncRegionTelemetry(
        context: Context,
        minLat: Double,
        maxLat: Double,
        minLon: Double,
        maxLon: Double,
        carrier: MobileCarrier? = null,
        extAntenna: Boolean? = null
    ): Boolean = withContext(Dispatchers.IO) {
        // The same 2.75-degree pad applies to both axes, so the request covers at most 5.5 by 5.5
        // degrees around the centre. For example, latitudes -40..-20 centre on -30 and become
        // -32.75..-27.25. A smaller viewport is left unchanged.
        val padLat = 2.75
        val centerLat = (minLat + maxLat) * 0.5
        val centerLon = (minLon + maxLon) * 0.5
        val paddedMinLat = max(minLat, centerLat - padLat)
        val paddedMaxLat = min(maxLat, centerLat + padLat)
        val paddedMinLon = max(minLon, centerLon - padLat)
        val paddedMaxLon = min(maxLon, centerLon + padLat)
        // Rejects empty or inverted boxes, for example when min and max are passed swapped.
        if (paddedMaxLat <= paddedMinLat || paddedMaxLon <= paddedMinLon) return@withContext false
        // Debounce per carrier, antenna mode and coarse region of 10x10 grid cells.
        val key = "${carrier?.name ?: "ALL"}:${extAntenna ?: "ANY"}:${gridX(centerLon) / 10}:${gridY(centerLat) / 10}"
        val now = System.currentTimeMillis()
        // The timestamp is stored before the request, so a failed request is also held off for 60
        // seconds. The key uses integer division, which truncates toward zero: centre lon 150.01
        // gives gridX 7500 and 750, and centre lat -33.87 gives gridY -1694 and -169, so the key
        // is "ALL:ANY:750:-169".
        val last = regionSyncTimestamps[key] ?: 0L
        if (now - last < REGION_SYNC_DEBOUNCE_MS) return@withContext false
        regionSyncTimestamps[key] = now
        try {
            val sb = StringBuilder()
            sb.append("minLat=").append(paddedMinLat)
            sb.append("&maxLat=").append(paddedMaxLat)
            sb.append("&minLon=").append(paddedMinLon)
            sb.append("&maxLon=").append(paddedMaxLon)
            if (carrier != null) sb.append("&carrier=").append(URLEncoder.encode(carrier.name, "UTF-8"))
            if (extAntenna != null) sb.append("&extAntenna=").append(if (extAntenna) "1" else "0")
            val url = URL("$API_BASE/api/coverage-truth?${sb}")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8_000
                readTimeout = 15_000
            }
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                conn.disconnect()
                return@withContext false
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            val root = JSONObject(body)
            // A response without a cells array still counts as success, and nothing is written.
            val cells = root.optJSONArray("cells") ?: return@withContext true
            val wdb = db(context).writableDatabase
            wdb.beginTransaction()
            try {
                // MAX merging keeps the larger of the local and server count instead of adding
                // them, so repeated syncs of the same region do not inflate hits. A NAMC flag can
                // be raised here but never cleared.
                val stmt = wdb.compileStatement(
                    "INSERT INTO truth_cells (carrier, ext_antenna, grid_x, grid_y, namc_flag, ok_hits, drop_hits, updated_at)\n" +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?)\n" +
                        "ON CONFLICT(carrier, ext_antenna, grid_x, grid_y) DO UPDATE SET\n" +
                        "  namc_flag = MAX(namc_flag, excluded.namc_flag),\n" +
                        "  ok_hits = MAX(ok_hits, excluded.ok_hits),\n" +
                        "  drop_hits = MAX(drop_hits, excluded.drop_hits),\n" +
                        "  updated_at = excluded.updated_at"
                )
                for (i in 0 until cells.length()) {
                    val row = cells.optJSONObject(i) ?: continue
                    val rowCarrier = row.optString("carrier", "").trim().uppercase(Locale.ROOT)
                    // extAntenna from the server is bound as given, while the carrier is trimmed
                    // and upper-cased. Rows with no carrier or an out-of-bounds cell are skipped.
                    val ext = row.optInt("extAntenna", 0)
                    val gx = row.optInt("gx", Int.MIN_VALUE)
                    val gy = row.optInt("gy", Int.MIN_VALUE)
                    val source = row.optString("source", "")
                    // Only a source of exactly "namc" sets the flag. Any other source merges
                    // counts only.
                    val namc = if (source == "namc") 1 else 0
                    val ok = row.optInt("okHits", 0)
                    val drop = row.optInt("dropHits", 0)
                    val updatedAt = row.optLong("updatedAt", now)
                    if (rowCarrier.isEmpty() || !isValidAustralianGrid(gx, gy)) continue
                    stmt.clearBindings()
                    stmt.bindString(1, rowCarrier)
                    stmt.bindLong(2, ext.toLong())
                    stmt.bindLong(3, gx.toLong())
                    stmt.bindLong(4, gy.toLong())
                    stmt.bindLong(5, namc.toLong())
                    stmt.bindLong(6, ok.toLong())
                    stmt.bindLong(7, drop.toLong())
                    stmt.bindLong(8, updatedAt)
                    stmt.executeInsert()
                }
                wdb.setTransactionSuccessful()
            } finally {
                wdb.endTransaction()
            }
            true
        } catch (t: Throwable) {
            Log.w(TAG, "Region telemetry sync skipped: ${t.message}")
            false
        }
    }

    /**
     * Uploads pending outbox rows and returns how many cells were removed after upload, not how
     * many observations they held. Batches that fail stay queued for the next call.
     */
    suspend fun flushTelemetryOutbox(context: Context): Int = withContext(Dispatchers.IO) {
        data class OutboxRow(
            val carrier: String,
            val ext: Int,
            val gx: Int,
            val gy: Int,
            val ok: Int,
            val drop: Int
        )

        val rows = ArrayList<OutboxRow>()
        try {
            /**
             * A read failure is swallowed and leaves rows empty, so the method returns 0 instead
             * of throwing.
             */
            db(context).readableDatabase.rawQuery(
                "SELECT carrier, ext_antenna, grid_x, grid_y, ok_count, drop_count FROM telemetry_outbox",
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    rows.add(
                        OutboxRow(
                            carrier = cursor.getString(0),
                            ext = cursor.getInt(1),
                            gx = cursor.getInt(2),
                            gy = cursor.getInt(3),
                            ok = cursor.getInt(4),
                            drop = cursor.getInt(5)
                        )
                    )
                }
            }
        } catch (_: Throwable) {
        }
        if (rows.isEmpty()) return@withContext 0

        var flushed = 0
        // The payload carries carrier and extAntenna once at the top level, so rows are grouped by
        // that pair before chunking. For example, 450 rows for one pair give POSTs of 200, 200 and
        // 50.
        val grouped = rows.groupBy { it.carrier to it.ext }
        for ((key, groupRows) in grouped) {
            val (carrierName, ext) = key
            for (batch in groupRows.chunked(MAX_UPLOAD_BATCH)) {
                val payload = JSONObject().apply {
                    put("carrier", carrierName)
                    put("extAntenna", ext)
                    val cells = JSONArray()
                    for (row in batch) {
                        cells.put(JSONObject().apply {
                            put("gx", row.gx)
                            put("gy", row.gy)
                            put("ok", row.ok)
                            put("drop", row.drop)
                        })
                    }
                    put("cells", cells)
                }
                // Any connection or I/O error counts the batch as not sent. Only HTTP 200 counts
                // as sent.
                val ok = runCatching {
                    val conn = (URL("$API_BASE/api/coverage-telemetry").openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        doOutput = true
                        connectTimeout = 8_000
                        readTimeout = 12_000
                        setRequestProperty("Content-Type", "application/json")
                    }
                    conn.outputStream.writer().use { it.write(payload.toString()) }
                    val ok = conn.responseCode == HttpURLConnection.HTTP_OK
                    conn.disconnect()
                    ok
                }.getOrDefault(false)
                // Rows are deleted only for a batch the server accepted, all in one transaction,
                // so a crash during the delete leaves the whole batch to resend.
                if (ok) {
                    val wdb = db(context).writableDatabase
                    wdb.beginTransaction()
                    try {
                        for (row in batch) {
                            wdb.execSQL(
                                "UPDATE telemetry_outbox SET ok_count = MAX(0, ok_count - ?), drop_count = MAX(0, drop_count - ?) " +
                                    "WHERE carrier = ? AND ext_antenna = ? AND grid_x = ? AND grid_y = ?",
                                arrayOf(row.ok, row.drop, row.carrier, row.ext, row.gx, row.gy)
                            )
                            wdb.delete(
                                "telemetry_outbox",
                                "carrier = ? AND ext_antenna = ? AND grid_x = ? AND grid_y = ? AND ok_count = 0 AND drop_count = 0",
                                arrayOf(row.carrier, row.ext.toString(), row.gx.toString(), row.gy.toString())
                            )
                        }
                        wdb.setTransactionSuccessful()
                    } finally {
                        wdb.endTransaction()
                    }
                    flushed += batch.size
                }
            }
        }
        flushed
    }

    /**
     * Mirrors the single sync_meta row. The defaults stand for a store that has never synced.
     */
    private data class SyncMeta(
        val namcEtag: String = "",
        val namcPublishedDate: String = "",
        val namcLastSyncMs: Long = 0L,
        val lastRegionSyncMs: Long = 0L
    )

    /**
     * Bounds are inclusive on both ends and are in cell units produced by gridX and gridY.
     */
    fun isValidAustralianGrid(gx: Int, gy: Int): Boolean {
        return gx in MIN_AU_GX..MAX_AU_GX && gy in MIN_AU_GY..MAX_AU_GY
    }

    /**
     * A missing row or a failed read gives default metadata, which makes the next NAMC sync due
     * immediately.
     */
    private fun readSyncMeta(context: Context): SyncMeta = try {
        val rdb = db(context).readableDatabase
        rdb.rawQuery(
            "SELECT namc_etag, namc_published_date, namc_last_sync_ms, last_region_sync_ms FROM sync_meta WHERE id = 1",
            null
        ).use { c ->
            if (c.moveToFirst()) {
                SyncMeta(
                    namcEtag = c.getString(0).orEmpty(),
                    namcPublishedDate = c.getString(1).orEmpty(),
                    namcLastSyncMs = c.getLong(2),
                    lastRegionSyncMs = c.getLong(3)
                )
            } else SyncMeta()
        }
    } catch (_: Throwable) {
        SyncMeta()
    }

    /**
     * Failures are swallowed. If the write is lost, the next syncNamcIfDue simply runs again.
     */
    private fun writeSyncMeta(context: Context, meta: SyncMeta) {
        try {
            val values = ContentValues().apply {
                // The fixed id of 1, together with CONFLICT_REPLACE and the table's CHECK (id =
                // 1), keeps exactly one metadata row.
                put("id", 1)
                put("namc_etag", meta.namcEtag)
                put("namc_published_date", meta.namcPublishedDate)
                put("namc_last_sync_ms", meta.namcLastSyncMs)
                put("last_region_sync_ms", meta.lastRegionSyncMs)
            }
            db(context).writableDatabase.insertWithOnConflict(
                "sync_meta",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            )
        } catch (_: Throwable) {
        }
    }

    /**
     * Schema owner for the store. The composite primary keys on truth_cells and telemetry_outbox
     * are the conflict targets that every ON CONFLICT upsert in this object relies on.
     */
    class TruthDbHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
        /**
         * IF NOT EXISTS lets these statements run again without failing if a table already exists.
         */
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS truth_cells (\n" +
                    "  carrier TEXT NOT NULL,\n" +
                    "  ext_antenna INTEGER NOT NULL,\n" +
                    "  grid_x INTEGER NOT NULL,\n" +
                    "  grid_y INTEGER NOT NULL,\n" +
                    "  namc_flag INTEGER NOT NULL DEFAULT 0,\n" +
                    "  ok_hits INTEGER NOT NULL DEFAULT 0,\n" +
                    "  drop_hits INTEGER NOT NULL DEFAULT 0,\n" +
                    "  updated_at INTEGER NOT NULL DEFAULT 0,\n" +
                    "  PRIMARY KEY (carrier, ext_antenna, grid_x, grid_y)\n" +
                    ")"
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_truth_lookup ON truth_cells(carrier, ext_antenna, grid_x, grid_y)")
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS telemetry_outbox (\n" +
                    "  carrier TEXT NOT NULL,\n" +
                    "  ext_antenna INTEGER NOT NULL,\n" +
                    "  grid_x INTEGER NOT NULL,\n" +
                    "  grid_y INTEGER NOT NULL,\n" +
                    "  ok_count INTEGER NOT NULL DEFAULT 0,\n" +
                    "  drop_count INTEGER NOT NULL DEFAULT 0,\n" +
                    "  PRIMARY KEY (carrier, ext_antenna, grid_x, grid_y)\n" +
                    ")"
            )
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS sync_meta (\n" +
                    "  id INTEGER PRIMARY KEY CHECK (id = 1),\n" +
                    "  namc_etag TEXT NOT NULL DEFAULT '',\n" +
                    "  namc_published_date TEXT NOT NULL DEFAULT '',\n" +
                    "  namc_last_sync_ms INTEGER NOT NULL DEFAULT 0,\n" +
                    "  last_region_sync_ms INTEGER NOT NULL DEFAULT 0\n" +
                    ")"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}
