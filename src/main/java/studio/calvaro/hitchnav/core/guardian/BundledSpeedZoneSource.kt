/*
 * Serves speed-zone lookups from a SQLite database shipped as an app asset, either plain or
 * gzip-compressed. The asset is unpacked into the files directory once and opened read-only. The
 * stored revision in shared preferences decides when an existing copy must be replaced.
 * `queryNearby` checks that the asset exists, consults a small LRU cache keyed by grid cell, and
 * gets an open database from `ensureReadableDb`, which serializes unpacking behind a mutex. It
 * then reads five tables for the 3x3 block of cells around the position and caches the combined
 * `SpeedZoneCandidates`.
 */
package studio.calvaro.hitchnav.core.guardian

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.util.zip.GZIPInputStream
import kotlin.math.floor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Speed zone source backed by a bundled SQLite asset (plain or gzip-compressed), unpacked into
 * app storage and opened read-only.
 */
class BundledSpeedZoneSource(
    context: Context,
) : SpeedZoneSource {

    companion object {
        const val ASSET_NAME_GZ = "australian_speed_zones.db.gz"
        const val ASSET_NAME_PLAIN = "australian_speed_zones.db"

        /**
         * The current unpacked file name; every name in the legacy list below is deleted whenever
         * the unpack step runs under the mutex.
         */
        private const val UNPACKED_DB_NAME = "australian_speed_zones_v5.db"
        private val LEGACY_UNPACKED_DB_NAMES = listOf(
            "australian_speed_zones.db",
            "australian_speed_zones_v3.db",
            "australian_speed_zones_v4.db",
        )
        /** Revision of the bundled asset; an unpacked copy with an older installed revision is replaced. */
        const val BUNDLED_SPEED_REV = 2
        /**
         * Preferences store only the revision that was last unpacked successfully, read back under
         * `KEY_INSTALLED_SPEED_REV` with a default of 0.
         */
        private const val PREFS_NAME = "hitchnav_speed_zones_prefs"
        private const val KEY_INSTALLED_SPEED_REV = "installed_speed_rev"
    }

    private val appContext = context.applicationContext

    /**
     * A coroutine mutex, so concurrent queries suspend rather than block while one of them closes,
     * deletes and rewrites the database file.
     */
    private val unpackMutex = Mutex()

    /**
     * `cachedDb` is read without the lock on the fast path, so it is volatile to make a handle set
     * by another thread visible.
     */
    @Volatile private var cachedDb: SQLiteDatabase? = null
    /**
     * `assetPresent` is written before `assetChecked`, so with volatile semantics a thread that
     * sees `assetChecked` true also sees the stored result.
     */
    @Volatile private var assetChecked = false
    @Volatile private var assetPresent = false

    /** 3x3 grid cell neighborhood results, keyed by center cell. */
    private val cellCache: MutableMap<Int, SpeedZoneCandidates> =
        object : LinkedHashMap<Int, SpeedZoneCandidates>(16, 0.75f, true) {
            // The map is in access order (third constructor argument true), so this keeps the 12
            // most recently used cells. Because even a get reorders entries, every access is
            // wrapped in `synchronized`.
            override fun removeEldestEntry(eldest: Map.Entry<Int, SpeedZoneCandidates>?): Boolean = size > 12
        }

    /**
     * Memoizes the asset probe: the first call opens the assets, and later calls return the stored
     * flag.
     */
    override fun isDatasetAvailable(): Boolean {
        if (assetChecked) return assetPresent
        assetPresent = hasBundledAsset()
        assetChecked = true
        return assetPresent
    }

    private fun hasBundledAsset(): Boolean {
        for (name in listOf(ASSET_NAME_PLAIN, ASSET_NAME_GZ)) {
            // Opening and immediately closing the stream is the existence test; any exception
            // counts as absent, and the plain name is tried before the gzip one.
            val present = runCatching {
                appContext.assets.open(name).close()
                true
            }.getOrDefault(false)
            if (present) return true
        }
        return false
    }

    override suspend fun queryNearby(lat: Double, lon: Double): SpeedZoneCandidates = withContext(Dispatchers.IO) {
        // Without an asset the method returns EMPTY before touching the cache or the file system.
        if (!isDatasetAvailable()) return@withContext SpeedZoneCandidates.EMPTY
        val cell = SpeedLimitZoneMatcher.computeGridCell(lat, lon)

        // A cache hit returns the previously built candidates; only results whose table queries
        // all succeeded are cached.
        synchronized(cellCache) { cellCache[cell] }?.let { return@withContext it }

        // A null database is not cached, so the next query tries to unpack and open it again.
        val db = ensureReadableDb() ?: return@withContext SpeedZoneCandidates.EMPTY

        // Cells are 0.05 degree wide (factor 20) after shifting to non-negative ranges. For
        // example, lat -33.87 gives floor(56.13*20)=1122 and lon 151.21 gives
        // floor(331.21*20)=6624.
        val centerLatCell = floor((lat + 90.0) * 20.0).toInt()
        val centerLonCell = floor((lon + 180.0) * 20.0).toInt()
        val cells = ArrayList<Int>(9)
        for (dLat in -1..1) {
            for (dLon in -1..1) {
                // A neighbor key is latCell*10000 + lonCell; the example center becomes 11226624,
                // and the eight neighbors differ by plus or minus 10000 and plus or minus 1.
                cells.add((centerLatCell + dLat) * 10000 + (centerLonCell + dLon))
            }
        }
        // One `?` per cell, so all nine keys are bound as string arguments instead of being
        // spliced into the SQL.
        val placeholders = cells.joinToString(",") { "?" }
        val cellArgs = cells.map { it.toString() }.toTypedArray()

        val signs = ArrayList<SpeedSignPoint>(64)
        val roadZones = ArrayList<SpeedRoadSegment>(128)
        val advisoryZones = ArrayList<SpeedRoadSegment>(16)
        val advisoryPoints = ArrayList<AdvisoryZonePoint>(16)

        // Each table query is wrapped separately, so a missing table or column only leaves its own
        // list empty while the other tables still contribute.
        val nswQuery = runCatching {
            db.rawQuery(
                """
                SELECT DISTINCT z.id, z.speed, z.zone_type, z.dir_mode, z.poly
                FROM nsw_zone_cells c
                JOIN nsw_zones z ON z.id = c.zone_id
                WHERE c.cell IN ($placeholders)
                """.trimIndent(),
                cellArgs,
            ).use { c ->
                val cId = c.getColumnIndexOrThrow("id")
                val cSpeed = c.getColumnIndexOrThrow("speed")
                val cZoneType = c.getColumnIndexOrThrow("zone_type")
                val cDir = c.getColumnIndexOrThrow("dir_mode")
                val cPoly = c.getColumnIndexOrThrow("poly")
                while (c.moveToNext()) {
                    val path = SpeedLimitZoneMatcher.decodeGooglePolyline(c.getString(cPoly) ?: "")
                    // A polyline needs at least two decoded points to form a segment; rows with
                    // empty or null poly are dropped.
                    if (path.size < 2) continue
                    roadZones.add(
                        SpeedRoadSegment(
                            c.getLong(cId),
                            c.getInt(cSpeed),
                            c.getInt(cDir) == 1,
                            path,
                            c.getInt(cZoneType) == 2,
                        ),
                    )
                }
            }
        }

        // Rows from this table are appended to the same `roadZones` list as the previous query,
        // and they also carry the is_osm flag.
        val roadQuery = runCatching {
            db.rawQuery(
                """
                SELECT DISTINCT z.id, z.speed, z.zone_type, z.dir_mode, z.is_osm, z.poly
                FROM road_zone_cells c
                JOIN road_zones z ON z.id = c.zone_id
                WHERE c.cell IN ($placeholders)
                """.trimIndent(),
                cellArgs,
            ).use { c ->
                val cId = c.getColumnIndexOrThrow("id")
                val cSpeed = c.getColumnIndexOrThrow("speed")
                val cZoneType = c.getColumnIndexOrThrow("zone_type")
                val cDir = c.getColumnIndexOrThrow("dir_mode")
                val cIsOsm = c.getColumnIndexOrThrow("is_osm")
                val cPoly = c.getColumnIndexOrThrow("poly")
                while (c.moveToNext()) {
                    val path = SpeedLimitZoneMatcher.decodeGooglePolyline(c.getString(cPoly) ?: "")
                    if (path.size < 2) continue
                    roadZones.add(
                        SpeedRoadSegment(
                            c.getLong(cId),
                            c.getInt(cSpeed),
                            c.getInt(cDir) == 1,
                            path,
                            c.getInt(cZoneType) == 2,
                            c.getInt(cIsOsm) == 1,
                        ),
                    )
                }
            }
        }

        val advisoryQuery = runCatching {
            db.rawQuery(
                """
                SELECT DISTINCT z.id, z.speed, z.dir_mode, z.poly
                FROM advisory_zone_cells c
                JOIN advisory_zones z ON z.id = c.zone_id
                WHERE c.cell IN ($placeholders)
                """.trimIndent(),
                cellArgs,
            ).use { c ->
                val cId = c.getColumnIndexOrThrow("id")
                val cSpeed = c.getColumnIndexOrThrow("speed")
                val cDir = c.getColumnIndexOrThrow("dir_mode")
                val cPoly = c.getColumnIndexOrThrow("poly")
                while (c.moveToNext()) {
                    val path = SpeedLimitZoneMatcher.decodeGooglePolyline(c.getString(cPoly) ?: "")
                    if (path.size < 2) continue
                    advisoryZones.add(
                        SpeedRoadSegment(
                            c.getLong(cId),
                            c.getInt(cSpeed),
                            c.getInt(cDir) == 1,
                            path,
                        ),
                    )
                }
            }
        }

        // Sign rows are keyed by cell directly, so there is no join or DISTINCT; a sign appears
        // once per matching row.
        val signQuery = runCatching {
            db.rawQuery(
                "SELECT id, lat, lon, speed, bearing, flags, sign_num, road FROM qld_signs WHERE cell IN ($placeholders)",
                cellArgs,
            ).use { c ->
                val cId = c.getColumnIndexOrThrow("id")
                val cLat = c.getColumnIndexOrThrow("lat")
                val cLon = c.getColumnIndexOrThrow("lon")
                val cSpeed = c.getColumnIndexOrThrow("speed")
                val cBearing = c.getColumnIndexOrThrow("bearing")
                val cFlags = c.getColumnIndexOrThrow("flags")
                val cSignNum = c.getColumnIndexOrThrow("sign_num")
                val cRoad = c.getColumnIndexOrThrow("road")
                while (c.moveToNext()) {
                    // Bit 0 of flags sets `hasLimit` and bit 1 sets `advisory`. For example, flags
                    // 3 sets both, and flags 2 marks advisory without a limit.
                    val flags = c.getInt(cFlags)
                    signs.add(
                        SpeedSignPoint(
                            id = c.getLong(cId),
                            lat = c.getDouble(cLat),
                            lon = c.getDouble(cLon),
                            speedKmh = c.getInt(cSpeed),
                            bearingDeg = if (c.isNull(cBearing)) null else c.getDouble(cBearing),
                            isUnsigned = (flags and 2) != 0 || (flags and 1) == 0,
                            signCode = c.getString(cSignNum) ?: "",
                            roadName = c.getString(cRoad) ?: "",
                        ),
                    )
                }
            }
        }

        val pointQuery = runCatching {
            db.rawQuery(
                "SELECT id, lat, lon, speed FROM advisory_points WHERE cell IN ($placeholders)",
                cellArgs,
            ).use { c ->
                val cId = c.getColumnIndexOrThrow("id")
                val cLat = c.getColumnIndexOrThrow("lat")
                val cLon = c.getColumnIndexOrThrow("lon")
                val cSpeed = c.getColumnIndexOrThrow("speed")
                while (c.moveToNext()) {
                    advisoryPoints.add(
                        AdvisoryZonePoint(
                            id = c.getLong(cId),
                            lat = c.getDouble(cLat),
                            lon = c.getDouble(cLon),
                            speedKmh = c.getInt(cSpeed),
                        ),
                    )
                }
            }
        }

        val result = SpeedZoneCandidates(
            roadZones,
            signs,
            advisoryZones,
            advisoryPoints,
        )
        // The result is cached under the matcher's cell key, not the locally computed center key,
        // and only when every table query succeeded.
        if (listOf(nswQuery, roadQuery, advisoryQuery, signQuery, pointQuery).all { it.isSuccess }) {
            synchronized(cellCache) { cellCache[cell] = result }
        }
        return@withContext result
    }

    private suspend fun ensureReadableDb(): SQLiteDatabase? {
        // Fast path without the mutex: an already open handle is reused directly.
        cachedDb?.let { if (it.isOpen) return it }
        val outFile = File(appContext.filesDir, UNPACKED_DB_NAME)
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return unpackMutex.withLock {
            cachedDb?.let { if (it.isOpen) return@withLock it }
            // Any stale or closed handle is closed and cleared before the file may be replaced
            // underneath it.
            cachedDb?.let { cached ->
                runCatching { cached.close() }
            }
            cachedDb = null
            for (legacy in LEGACY_UNPACKED_DB_NAMES) {
                runCatching {
                    val f = File(appContext.filesDir, legacy)
                    if (f.exists()) f.delete()
                }
            }
            val installedRev = prefs.getInt(KEY_INSTALLED_SPEED_REV, 0)
            // Re-unpacking happens when the file is missing, when it is smaller than 100,000
            // bytes, or when the stored revision is lower. For example, an installed revision of 1
            // against `BUNDLED_SPEED_REV` 2 forces a rewrite even if the file is large.
            if (!outFile.exists() || outFile.length() < 100_000L || installedRev < BUNDLED_SPEED_REV) {
                if (outFile.exists()) runCatching { outFile.delete() }
                val tmpFile = File(appContext.filesDir, "australian_speed_zones_v5.db.tmp")
                runCatching { tmpFile.delete() }
                val unpackOk = runCatching {
                    // If no asset opens, the safe call skips copying, no temporary file appears,
                    // and the size check below fails.
                    openAssetStream()?.use { input ->
                        openAutoDecompressed(input).use { out ->
                            tmpFile.outputStream().use { os ->
                                out.copyTo(os, bufferSize = 65_536)
                                // The file descriptor is synced before the rename, so the
                                // temporary file's bytes reach storage before it becomes the live
                                // database.
                                os.fd.sync()
                            }
                        }
                    }
                    if (tmpFile.exists() && tmpFile.length() > 100_000L) {
                        if (outFile.exists()) outFile.delete()
                        // A failed rename falls back to copy-and-delete, so the unpacked data
                        // still reaches `outFile`.
                        if (!tmpFile.renameTo(outFile)) {
                            tmpFile.copyTo(outFile, overwrite = true)
                            tmpFile.delete()
                        }
                        // The revision is recorded only after a temporary file over the size
                        // threshold has been moved into place; `apply` writes it asynchronously.
                        prefs.edit().putInt(KEY_INSTALLED_SPEED_REV, BUNDLED_SPEED_REV).apply()
                    }
                }.isSuccess
                if (!unpackOk) {
                    runCatching { tmpFile.delete() }
                }
            }
            // Opening happens under the mutex and repeats the size check, so a failed or truncated
            // unpack yields null instead of opening an unusable file.
            if (!outFile.exists() || outFile.length() < 100_000L) return@withLock null
            // An open failure returns null and leaves `cachedDb` unset, so the whole check runs again
            // on the next query.
            runCatching {
                SQLiteDatabase.openDatabase(
                    outFile.absolutePath,
                    null,
                    SQLiteDatabase.OPEN_READONLY,
                ).also { cachedDb = it }
            }.getOrNull()
        }
    }

    private fun openAssetStream(): InputStream? {
        for (name in listOf(ASSET_NAME_PLAIN, ASSET_NAME_GZ)) {
            // Returns the first asset that opens, trying the plain name before the gzip one; the
            // caller owns and closes the stream.
            runCatching { appContext.assets.open(name) }.getOrNull()?.let { return it }
        }
        return null
    }

    /** If [raw] starts with the gzip magic bytes, wrap it with GZIPInputStream; else return it buffered. */
    private fun openAutoDecompressed(raw: InputStream): InputStream {
        val buffered = BufferedInputStream(raw, 65_536)
        // Marking before peeking lets `reset` push the two header bytes back, so the decompressor
        // or the reader still sees the full stream.
        buffered.mark(4)
        val m0 = buffered.read()
        val m1 = buffered.read()
        buffered.reset()
        // On an empty stream `read` returns -1, so the check fails and the buffered stream is
        // returned unchanged.
        return if ((m0 == 0x1f) && (m1 == 0x8b)) {
            GZIPInputStream(buffered, 65_536)
        } else {
            buffered
        }
    }
}
