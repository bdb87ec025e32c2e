/*
 * Provides read-only access to a wind-exposure SQLite database that ships inside the APK as a
 * process-wide singleton. ensureInitialized must run first. It copies the asset onto disk when the
 * cached copy is stale, opens that copy read-only, and records its meta version together with the
 * APK update time in SharedPreferences. queryCorridor and lookupBestMatch then read from the
 * shared db handle. That handle is swapped or closed only under dbLock, so readers always take a
 * snapshot of an open database or get nothing. Every failure ends up as an empty list, UNKNOWN, or
 * a false return value.
 */
package studio.calvaro.hitchnav.core.data

import android.content.Context
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.zip.GZIPInputStream

/**
 * Bundled wind-exposure SQLite repository.
 *
 * Lifecycle
 * ---------
 *  1. Call [ensureInitialized] before use. When needed the repository copies
 *     the bundled asset ([ASSET_PLAIN_NAME], or [ASSET_GZ_NAME] as a fallback,
 *     gunzipped on the fly) into getDatabasePath(DB_NAME) and opens it
 *     read-only.
 *  2. After init, [lookupBestMatch] and [queryCorridor] can be called
 *     synchronously from a background thread.
 *  3. All failures fall back to UNKNOWN / empty results.
 *
 * Versioning
 * ----------
 *  On init the repo reads built_at_utc + schema_version from the meta
 *  table and caches them in SharedPreferences along with PackageInfo.lastUpdateTime.
 *  If the APK lastUpdateTime changes (an upgrade was installed) the mirror is
 *  re-extracted so users are not stuck on an old wind database across updates.
 */
object WindExposureRepository : WindExposureLookup {

    private const val TAG = "WindExposureRepository"
    const val DB_NAME = "hitchnav_wind_exposure.sqlite"
    // Uncompressed SQLite asset, tried first.
    const val ASSET_PLAIN_NAME = DB_NAME
    // Gzipped variant: if the plain asset fails to open we still try the .gz
    // before giving up.
    const val ASSET_GZ_NAME = "$DB_NAME.gz"
    /**
     * These preference keys hold the sentinels from the last successful open, and all three of
     * them together decide whether the on-disk copy can be reused.
     */
    private const val PREFS_NAME = "hitchnav_wind_exposure_prefs"
    private const val KEY_BUILT_AT_UTC = "wind_db_built_at_utc"
    private const val KEY_SCHEMA_VERSION = "wind_db_schema_version"
    // Persisted across launches. On an app upgrade PackageInfo.lastUpdateTime
    // changes, which invalidates the cached mirror so we re-extract the new asset.
    private const val KEY_APK_UPDATE_TIME = "wind_db_apk_update_time"

    /**
     * initMutex serialises whole initialisations across coroutines, so two callers never extract
     * or open at the same time.
     */
    private val initMutex = kotlinx.coroutines.sync.Mutex()
    // Monitor guards `db` swap + close so a DB-worker coroutine never calls a
    // method on a closed SQLiteDatabase.
    private val dbLock = Any()

    /**
     * db is assigned only inside synchronized(dbLock), and readers copy it out under the same lock
     * before they use it.
     */
    @Volatile private var db: android.database.sqlite.SQLiteDatabase? = null

    /**
     * builtAtUtc stays null when the meta table lacks the built_at_utc key or cannot be read.
     */
    @Volatile var builtAtUtc: String? = null
        private set

    @Volatile var schemaVersion: String? = null
        private set

    /**
     * isReady takes the lock so that it never reads a handle in the middle of a swap, and it
     * counts a closed handle as not ready.
     */
    val isReady: Boolean get() = synchronized(dbLock) { db?.isOpen == true }

    /**
     * Open (or re-open) the bundled wind exposure database. Safe to call multiple
     * times — subsequent calls are no-ops once initialized. Returns false on failure.
     *
     * The mirror is extracted from the APK asset via a streaming buffered copy
     * and cached on disk. The cache is reused across launches; it is invalidated
     * when the cached version sentinels are missing, the APK update time changes
     * or is unavailable, or the file is missing/empty.
     */
    suspend fun ensureInitialized(context: Context): Boolean {
        // This is the fast path with no lock and no thread switch, and it is checked again at the
        // next check once the mutex is held.
        if (isReady) return true
        return withContext(Dispatchers.IO) {
            initMutex.withLock {
                // This second check stops a caller that waited on the mutex from extracting again
                // after another caller has already finished.
                if (!isReady) {
                    runCatching {
                        // Using the application context keeps the singleton from holding on to an
                        // Activity.
                        val ctx = context.applicationContext ?: context
                        val dbFile = ctx.getDatabasePath(DB_NAME)
                        dbFile.parentFile?.mkdirs()

                        // ── Cached DB version metadata ───────────────────────────────────
                        // Sentinels stored by the previous successful open.
                        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        val cachedBuiltAt = prefs.getString(KEY_BUILT_AT_UTC, null)
                        val cachedSchema = prefs.getString(KEY_SCHEMA_VERSION, null)
                        // The -1 default means a fresh install never matches a real update time,
                        // so the first launch always extracts.
                        val cachedApkUpdate = prefs.getLong(KEY_APK_UPDATE_TIME, -1L)
                        // A PackageManager failure turns into 0. The needExtract test treats 0 as
                        // unknown and extracts on every launch until the update time can be read
                        // again.
                        val currentApkUpdate = runCatching {
                            ctx.packageManager.getPackageInfo(ctx.packageName, 0).lastUpdateTime
                        }.getOrDefault(0L)

                        // Re-extract if missing, empty, version metadata cleared, the APK
                        // update time is unknown (PackageManager failed), or the APK was
                        // updated (an upgrade installed).
                        val needExtract = !dbFile.exists() || dbFile.length() == 0L ||
                            cachedBuiltAt.isNullOrBlank() ||
                            cachedSchema.isNullOrBlank() ||
                            currentApkUpdate == 0L || currentApkUpdate != cachedApkUpdate
                        // Extraction closes any open handle before it replaces the file, so an
                        // extract followed by an open never reads a half-replaced file.
                        if (needExtract) {
                            extractBundledGzipAsset(ctx, dbFile)
                        }

                        // Opening the file throws if it is not valid SQLite. runCatching catches
                        // that and makes the whole call return false.
                        val opened = android.database.sqlite.SQLiteDatabase.openDatabase(
                            dbFile.absolutePath,
                            null,
                            android.database.sqlite.SQLiteDatabase.OPEN_READONLY,
                        )

                        // Read version metadata from the meta table.
                        val meta = readMeta(opened)
                        builtAtUtc = meta["built_at_utc"]
                        schemaVersion = meta["schema_version"]
                        // Writing "unknown" for a missing meta key keeps the sentinel non-blank.
                        // Without it, a database with no meta keys would be extracted again on
                        // every launch.
                        prefs.edit()
                            .putString(KEY_BUILT_AT_UTC, builtAtUtc ?: "unknown")
                            .putString(KEY_SCHEMA_VERSION, schemaVersion ?: "unknown")
                            .putLong(KEY_APK_UPDATE_TIME, currentApkUpdate)
                            .apply()

                        // The old handle is closed and the new one is published in one locked
                        // step, so a reader sees either the old open handle or the new one.
                        synchronized(dbLock) {
                            db?.close()
                            db = opened
                        }
                        // The method returns true only after the handle has been published, so
                        // isReady is already true when a caller sees this result.
                        true
                    }.onFailure { e ->
                        android.util.Log.w(TAG, "Wind exposure DB unavailable (falling back to UNKNOWN): ${e.message}")
                    }.getOrElse { false }
                } else {
                    true
                }
            }
        }
    }

    /**
     * Opens the first bundled asset that can be opened: the plain SQLite asset,
     * then the gzipped one.
     */
    private fun openBundledAssetStream(context: Context): InputStream {
        // The assets are tried in order, and the first one that opens wins. If a plain asset
        // exists, it is used without ever looking at the gz asset.
        for (name in listOf(ASSET_PLAIN_NAME, ASSET_GZ_NAME)) {
            val stream = runCatching { context.assets.open(name) }.getOrNull()
            if (stream != null) return stream
        }
        // This error is thrown when neither asset exists. It propagates through extraction to
        // ensureInitialized, which logs it and returns false.
        error("Could not open bundled wind exposure asset $ASSET_PLAIN_NAME or $ASSET_GZ_NAME")
    }

    /**
     * Read the bundled wind-exposure SQLite from the APK assets (decompressing it
     * if it is gzipped) and materialise it onto [destFile] via a streaming
     * buffered copy, so the whole DB is never held on the heap.
     *
     * Writes to a temp file in the same directory and renames it so a failure
     * mid-extract cannot leave a truncated .sqlite behind.
     * The copy is only opened READ_ONLY.
     */
    private fun extractBundledGzipAsset(context: Context, destFile: File) {
        // The temp file sits in the same directory as the target, so the rename stays on one
        // filesystem.
        val tmp = File(destFile.parentFile, "$DB_NAME.tmp")
        try {
            // Any temp file left by an earlier failed run is deleted before the copy starts.
            tmp.delete()
            openBundledAssetStream(context).use { raw ->
                openAutoDecompressed(raw).use { decompressed ->
                    FileOutputStream(tmp).use { out ->
                        decompressed.copyTo(out, 65536)
                        // The sync flushes the bytes to disk before the rename, so a crash cannot
                        // leave a renamed file whose contents were never written.
                        out.fd.sync()
                    }
                }
            }
            // Close any open mirror DB before replacing the file so we never
            // delete it from under an open handle.
            if (destFile.exists()) {
                // The handle is cleared as well as closed, so isReady and the readers report
                // nothing rather than a closed database.
                synchronized(dbLock) { db?.close(); db = null }
                destFile.delete()
            }
            // The rename replaces the target in one step. If it fails, the copy fallback writes
            // over the target in place and then removes the temp file.
            if (!tmp.renameTo(destFile)) {
                // Fall back to a copy if the rename fails.
                tmp.copyTo(destFile, overwrite = true)
                tmp.delete()
            }
        } catch (e: Throwable) {
            // On any failure the partial temp file is removed and the exception is thrown again,
            // so the caller's runCatching can report false.
            tmp.delete()
            throw e
        }
    }

    /**
     * Peek the first two bytes for the gzip magic (31,-117) and wrap the stream
     * in a GZIPInputStream if present; otherwise return the buffered stream as-is.
     * The caller owns [rawIn] and the returned stream and must close them.
     */
    internal fun openAutoDecompressed(rawIn: InputStream): InputStream {
        // The buffer makes mark and reset available even when the asset stream does not support
        // them.
        val buffered = BufferedInputStream(rawIn, 65536)
        // The read limit of 4 covers the two bytes read next, so reset always gets back to the
        // first byte.
        buffered.mark(4)
        // read returns -1 at end of stream, so an empty or one-byte stream is never taken for
        // gzip.
        val b0 = buffered.read()
        val b1 = buffered.read()
        buffered.reset()
        // read returns unsigned values from 0 to 255, so the signed magic byte -117 shows up here
        // as 0x8B.
        val isGzip = (b0 == 0x1F && b1 == 0x8B)
        // The gzip stream wraps the buffered stream, so the two bytes that were peeked are still
        // decoded.
        return if (isGzip) GZIPInputStream(buffered, 65536) else buffered
    }

    private fun readMeta(db: android.database.sqlite.SQLiteDatabase): Map<String, String> {
        val result = mutableMapOf<String, String>()
        // If the meta table is missing, the error is swallowed and the map comes back empty, which
        // leaves both version fields null.
        runCatching {
            db.rawQuery("SELECT key, value FROM meta", null).use { c ->
                while (c.moveToNext()) result[c.getString(0)] = c.getString(1)
            }
        }
        return result
    }

    // ── Repository API ────────────────────────────────────────────────────────

    /**
     * Query all segments whose [min_lat..max_lat] × [min_lon..max_lon] bbox
     * overlaps the given bounding box. Small I/O — should be called from Dispatchers.IO.
     */
    override fun queryCorridor(
        minLat: Double,
        maxLat: Double,
        minLon: Double,
        maxLon: Double,
    ): List<WindExposureSegment> {
        // Snapshot the db reference under the monitor so a concurrent close() / swap
        // cannot cause a method call on a closed SQLiteDatabase.
        val database = synchronized(dbLock) { db?.takeIf { it.isOpen } }
            ?: return emptyList()
        // The segments are added inside runCatching, and any rows read before a failure are
        // discarded in onFailure.
        val segments = mutableListOf<WindExposureSegment>()
        runCatching {
            // This is a bounding-box overlap test. With a query box of lat 10 to 11, a segment
            // spanning lat 10.9 to 12 matches because 12 ≥ 10 and 10.9 ≤ 11.
            database.rawQuery(
                """SELECT id, osm_way_id, road_name, highway_class, state,
       start_lat, start_lon, end_lat, end_lon,
       mid_lat, mid_lon, min_lat, max_lat, min_lon, max_lon,
       road_bearing_deg, length_m,
       exposure_class, exposure_severity, source_type, is_verified_structural,
       elevation_m, tpi_m, cross_relief_m, relief_std_m
FROM wind_exposure_segments
WHERE max_lat >= ? AND min_lat <= ?
  AND max_lon >= ? AND min_lon <= ?""",
                arrayOf(
                    minLat.toString(), maxLat.toString(),
                    minLon.toString(), maxLon.toString(),
                )
            ).use { c ->
                while (c.moveToNext()) {
                    // The column indexes follow the SELECT order, so adding or reordering a column
                    // means updating both lists together.
                    segments += WindExposureSegment(
                        id = c.getLong(0),
                        osmWayId = c.getLong(1),
                        roadName = c.getString(2) ?: "",
                        highwayClass = c.getString(3) ?: "",
                        state = c.getString(4) ?: "",
                        startLat = c.getDouble(5),
                        startLon = c.getDouble(6),
                        endLat = c.getDouble(7),
                        endLon = c.getDouble(8),
                        midLat = c.getDouble(9),
                        midLon = c.getDouble(10),
                        minLat = c.getDouble(11),
                        maxLat = c.getDouble(12),
                        minLon = c.getDouble(13),
                        maxLon = c.getDouble(14),
                        roadBearingDeg = c.getDouble(15),
                        lengthM = c.getDouble(16),
                        exposureClass = ExposureClass.fromWire(c.getString(17)),
                        exposureSeverity = ExposureSeverity.fromWire(c.getString(18)),
                        sourceType = WindExposureSourceType.fromWire(c.getString(19)),
                        isVerifiedStructural = c.getInt(20) == 1,
                        elevationM = if (c.isNull(21)) null else c.getDouble(21),
                        tpiM = if (c.isNull(22)) null else c.getDouble(22),
                        crossReliefM = if (c.isNull(23)) null else c.getDouble(23),
                        reliefStdM = if (c.isNull(24)) null else c.getDouble(24),
                    )
                }
            }
        }.onFailure { e ->
            android.util.Log.w(TAG, "Corridor query failed: ${e.message}")
            segments.clear()
        }
        // The list is empty when the database is not ready or the query failed.
        return segments
    }

    // ── WindExposureLookup implementation ─────────────────────────────────────

    /**
     * Synchronous best-match lookup. Must be called from a background thread
     * (DB query). Returns [WindExposureMatch.UNKNOWN] if the DB is unavailable or
     * the coordinates are not finite.
     */
    override fun lookupBestMatch(
        lat: Double,
        lon: Double,
        roadBearingDeg: Double?,
        maxDistanceM: Double,
    ): WindExposureMatch {
        // isReady is checked first, so no corridor is computed while the database is unavailable.
        if (!isReady) return WindExposureMatch.UNKNOWN
        val lonDegAtLat = 111_000.0
        // For maxDistanceM = 500 the pad is 500 / 111000 ≈ 0.0045 plus 0.003, which gives about
        // 0.0075 degrees on each side.
        val pad = maxDistanceM / lonDegAtLat + 0.003
        // Reject NaN/Infinity coordinates before querying.
        if (!lat.isFinite() || !lon.isFinite()) return WindExposureMatch.UNKNOWN
        // The longitude padding is widened by 1 / cos(latitude) so the box covers the same
        // ground distance east-west as north-south.
        val lonPad = pad / kotlin.math.cos(Math.toRadians(lat))
        val candidates = queryCorridor(
            minLat = lat - pad,
            maxLat = lat + pad,
            minLon = lon - lonPad,
            maxLon = lon + lonPad,
        )
        // The candidates from the corridor are handed to WindExposureMatcher, which chooses the
        // match within maxDistanceM.
        return WindExposureMatcher.lookupBestMatch(
            lat = lat,
            lon = lon,
            roadBearingDeg = roadBearingDeg,
            candidates = candidates,
            maxDistanceM = maxDistanceM,
        )
    }
}
