/*
 * Answers whether a map point has mobile coverage for a network profile, using a grid of cells
 * that each hold a coverage geometry. The geometry comes as a WKB blob from a SQLite database
 * copied from app assets, or from a test CoverageCellSource. ensureInitialized must succeed, or a
 * test source must be set, before isReady lets any query return something other than false, null
 * or empty GeoJSON. A lookup maps lat/lon to an integer cell with gridStep, then fetches and
 * optionally zlib-inflates the blob. The parsed and prepared geometry is kept in an LRU cache
 * keyed by profile and cell, which point tests, nearest-cell search and detailed overlays share.
 * The database handle, metadata fields and test source are guarded by dbLock, and the cache by its
 * own monitor.
 */
package studio.calvaro.hitchnav.tools.coverage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import studio.calvaro.hitchnav.core.data.HospitalRepository
import studio.calvaro.hitchnav.core.data.MapBounds
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import kotlin.math.floor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.MultiPolygon
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.geom.PrecisionModel
import org.locationtech.jts.geom.prep.PreparedGeometry
import org.locationtech.jts.geom.prep.PreparedGeometryFactory
import org.locationtech.jts.io.WKBReader

/**
 * Mobile coverage from SQLite (`coverage_cells.wkb`): each grid cell stores a coverage
 * geometry per profile.
 *
 * Packaged DB lives in assets/`coverage/hitchnav_coverage.sqlite`.
 * At runtime it is copied to [Context.getDatabasePath] and opened read-only.
 */
object CoverageRepository {

    /** Grid step in degrees used when metadata provides none. */
    const val DEFAULT_GRID_STEP = 0.25
    /**
     * Returned by the overlay builders when not ready, when bounds are inverted, when a query
     * fails or when no cell has coverage.
     */
    const val EMPTY_GEOJSON = """{"type":"FeatureCollection","features":[]}"""

    const val DB_NAME = "hitchnav_coverage.sqlite"
    /**
     * Asset path of the packaged database, which is copied to DB_NAME under the app's database
     * directory.
     */
    const val ASSET_DB_PATH = "coverage/hitchnav_coverage.sqlite"
    private const val PREFS_NAME = "hitchnav_coverage_prefs"
    /**
     * Holds the built_at_utc metadata of the last copied database, or an empty string when it had
     * none; a new asset replaces the file only when its value differs.
     */
    private const val KEY_BUILT_AT_UTC = "coverage_db_built_at_utc"
    /** PackageInfo.lastUpdateTime recorded at the last asset check. */
    private const val KEY_APK_UPDATE_TIME = "coverage_db_apk_update_time"
    /**
     * Upper bound on cached cells; once a put makes the map larger than this, the least recently
     * used entry is evicted.
     */
    private const val CELL_CACHE_MAX_ENTRIES = 512

    /**
     * Shared handle, read and replaced only under dbLock; null until openReadOnlyDb succeeds and
     * again after closeDb.
     */
    @Volatile private var db: SQLiteDatabase? = null
    private val dbLock = Any()
    /**
     * When non-null, cell fetches try this source before SQLite, and isReady is true even with no
     * open database.
     */
    @Volatile private var customCellSource: CoverageCellSource? = null

    /** Grid step from SQLite metadata. */
    @Volatile var gridStep: Double = DEFAULT_GRID_STEP
        private set

    /**
     * Lowercased metadata value; only "zlib" makes SQLite blobs go through inflateWkb before
     * parsing.
     */
    @Volatile var wkbEncoding: String = "zlib"
        private set

    /**
     * built_at_utc of the currently opened database, set while its metadata is loaded.
     */
    @Volatile var builtAtUtc: String? = null
        private set

    /**
     * SRID 4326 with floating precision; everywhere in this object x is longitude and y is
     * latitude.
     */
    private val geometryFactory = GeometryFactory(PrecisionModel(), 4326)
    /**
     * Each thread gets its own reader, so concurrent decodes on IO threads never share one
     * instance.
     */
    private val wkbReaderThreadLocal = ThreadLocal.withInitial { WKBReader(geometryFactory) }
    /**
     * Makes ensureInitialized run one at a time, so two callers never write the same temporary
     * file together.
     */
    private val initMutex = Mutex()

    /**
     * Access-ordered map: every get moves an entry to the tail, and removeEldestEntry drops the
     * head, giving LRU eviction. The map itself is unsynchronized, so every access locks on
     * cellCache.
     */
    private val cellCache = object : LinkedHashMap<String, CachedCell>(128, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CachedCell>?): Boolean {
            return size > CELL_CACHE_MAX_ENTRIES
        }
    }

    /**
     * Both fields null stands for a cell with no row, an empty blob or an unparseable geometry;
     * such cells are cached too, so they are not fetched again.
     */
    private class CachedCell(
        val geometry: Geometry?,
        val prepared: PreparedGeometry?,
    )

    /** Returns grid x,y for a lon/lat coordinate at the current [gridStep]. */
    fun gridCellFor(lat: Double, lon: Double, step: Double = gridStep): Pair<Int, Int> {
        /**
         * A non-positive step falls back to the default. floor, not truncation, sends negative
         * values down: lat -33.87, lon 151.21 at 0.25 gives gridX floor(604.84) = 604 and gridY
         * floor(-135.48) = -136.
         */
        val g = if (step > 0) step else DEFAULT_GRID_STEP
        val gridX = floor(lon / g).toInt()
        val gridY = floor(lat / g).toInt()
        return gridX to gridY
    }

    /**
     * Ready means either an open SQLite handle or a test cell source.
     */
    fun isReady(): Boolean = synchronized(dbLock) { db?.isOpen == true } || customCellSource != null

    suspend fun ensureInitialized(context: Context): Boolean {
        // Fast path with no dispatcher switch and no mutex once the database is open.
        if (synchronized(dbLock) { db?.isOpen == true }) return true
        return withContext(Dispatchers.IO) {
            initMutex.withLock {
                // Checked again under the mutex because a caller that held it before may have
                // opened the database meanwhile.
                if (synchronized(dbLock) { db?.isOpen == true }) return@withLock true
                // Any exception during copy or open makes the whole call return false instead of
                // throwing.
                runCatching {
                    val appContext = context.applicationContext ?: context
                    val dbTarget = appContext.getDatabasePath(DB_NAME)
                    // The temporary copy sits in the same directory as the target, so the later
                    // renameTo is a move within one directory.
                    val tmpTarget = File(dbTarget.parentFile, "${DB_NAME}.tmp")

                    dbTarget.parentFile?.mkdirs()

                    val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    val prefsBuiltAt = prefs.getString(KEY_BUILT_AT_UTC, null)
                    val prefsApkUpdateTime = prefs.getLong(KEY_APK_UPDATE_TIME, -1L)
                    // If the package lookup fails the time is 0, and 0 always forces a copy below.
                    val currentApkUpdateTime = runCatching {
                        appContext.packageManager.getPackageInfo(appContext.packageName, 0).lastUpdateTime
                    }.getOrDefault(0L)

                    // Copy when the file is missing or empty, when no build string was recorded,
                    // or when the APK update time is unknown or differs from the stored one; after
                    // an app update the time changes, so the asset is checked again.
                    val needsCopy = if (!dbTarget.exists() || dbTarget.length() == 0L) {
                        true
                    } else if (prefsBuiltAt.isNullOrBlank()) {
                        true
                    } else if (currentApkUpdateTime == 0L || currentApkUpdateTime != prefsApkUpdateTime) {
                        true
                    } else {
                        false
                    }

                    if (needsCopy) {
                        // Removes a leftover temporary file from an earlier interrupted copy.
                        if (tmpTarget.exists()) tmpTarget.delete()

                        try {
                            // Streams the asset in 64 KiB chunks; a read of -1 ends the loop.
                            appContext.assets.open(ASSET_DB_PATH).use { input ->
                                FileOutputStream(tmpTarget).use { output ->
                                    val buffer = ByteArray(65_536)
                                    while (true) {
                                        val read = input.read(buffer)
                                        if (read <= 0) break
                                        output.write(buffer, 0, read)
                                    }
                                }
                            }

                            // Opens the fresh copy only to read its build string; null if it
                            // cannot be opened or has no such metadata.
                            val newBuiltAt = readBuiltAtUtcFromFile(tmpTarget)
                            // The existing file is kept only when it is present, non-empty and the
                            // asset's build string equals the recorded one; a null build string
                            // always replaces it.
                            val shouldReplace =
                                !dbTarget.exists() ||
                                    dbTarget.length() == 0L ||
                                    newBuiltAt == null ||
                                    newBuiltAt != prefsBuiltAt

                            if (shouldReplace) {
                                // Closes any open handle before the file under it is deleted.
                                closeDb()

                                if (dbTarget.exists()) {
                                    dbTarget.delete()
                                }

                                // If the rename fails, falls back to copying the bytes over the
                                // target and deleting the temporary file.
                                val renamed = tmpTarget.renameTo(dbTarget)
                                if (!renamed) {
                                    tmpTarget.copyTo(target = dbTarget, overwrite = true)
                                    tmpTarget.delete()
                                }

                                // Cached geometries came from the old file, so they are dropped. A
                                // null build string is stored as "", which counts as blank next
                                // launch and forces another copy.
                                clearCache()
                                prefs.edit()
                                    .putString(KEY_BUILT_AT_UTC, newBuiltAt.orEmpty())
                                    .putLong(KEY_APK_UPDATE_TIME, currentApkUpdateTime)
                                    .apply()
                            } else {
                                tmpTarget.delete()
                                // Same DB build as before: only refresh the stored APK update time so
                                // future launches skip the copy.
                                prefs.edit().putLong(KEY_APK_UPDATE_TIME, currentApkUpdateTime).apply()
                            }
                        } finally {
                            // Runs after success or failure; deletion errors are ignored.
                            runCatching {
                                if (tmpTarget.exists()) {
                                    tmpTarget.delete()
                                }
                            }
                        }
                    }

                    // Opened whether or not a copy happened this call.
                    val opened = openReadOnlyDb(dbTarget)
                    // Clearing both keys makes the next call copy the asset again.
                    if (!opened) {
                        prefs.edit()
                            .remove(KEY_BUILT_AT_UTC)
                            .remove(KEY_APK_UPDATE_TIME)
                            .apply()
                    }
                    opened
                }.getOrDefault(false)
            }
        }
    }

    /**
     * Returns null on any failure, including a missing metadata table, so the caller treats the
     * asset as a new build.
     */
    private fun readBuiltAtUtcFromFile(file: File): String? = runCatching {
        SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY).use { sqlite ->
            sqlite.rawQuery("SELECT value FROM metadata WHERE \"key\" = 'built_at_utc' LIMIT 1", null).use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        }
    }.getOrNull()

    private fun openReadOnlyDb(dbFile: File): Boolean {
        // An absent or empty file is never opened, since SQLite would create an empty database.
        if (!dbFile.exists() || dbFile.length() == 0L) return false
        synchronized(dbLock) {
            // Another path may already have published an open handle.
            if (db?.isOpen == true) return true
            val opened = runCatching {
                val database = SQLiteDatabase.openDatabase(
                    dbFile.absolutePath,
                    null,
                    SQLiteDatabase.OPEN_READONLY,
                )
                // Metadata is loaded before the handle is published, so no reader sees the new
                // database with the old gridStep or encoding.
                loadMetadataFromDb(database)
                db = database
            }.isSuccess
            // On failure the shared handle is cleared, so isReady stays false.
            if (!opened) {
                runCatching { db?.close() }
                db = null
            }
            return opened
        }
    }

    private fun loadMetadataFromDb(sqlite: SQLiteDatabase) {
        // Errors are swallowed, so a database without a metadata table opens with the current
        // values kept. grid_step is applied only when it parses to a positive number, null keys or
        // values are skipped, and unknown keys are ignored.
        runCatching {
            sqlite.rawQuery(
                """SELECT "key", value FROM metadata""",
                null,
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val key = cursor.getString(0) ?: continue
                    val value = cursor.getString(1) ?: continue
                    when (key) {
                        "grid_step" -> value.toDoubleOrNull()?.takeIf { it > 0 }?.let { gridStep = it }
                        "wkb_encoding" -> wkbEncoding = value.lowercase()
                        "built_at_utc" -> builtAtUtc = value
                    }
                }
            }
        }
    }

    /** Test hook: serves cells from [source] instead of SQLite. */
    internal fun setCellSourceForTesting(
        source: CoverageCellSource,
        step: Double = DEFAULT_GRID_STEP,
        encoding: String = "zlib",
    ) {
        // The source, step and encoding change together under dbLock; the cache is cleared
        // afterwards because its keys do not show which source filled them.
        synchronized(dbLock) {
            customCellSource = source
            gridStep = step
            wkbEncoding = encoding.lowercase()
        }
        clearCache()
    }

    /**
     * Closes the database and restores every field to its default, then empties the cache.
     */
    internal fun resetForTesting() {
        closeDb()
        synchronized(dbLock) {
            customCellSource = null
            gridStep = DEFAULT_GRID_STEP
            wkbEncoding = "zlib"
            builtAtUtc = null
        }
        clearCache()
    }

    /**
     * Drops all decoded cells; the next lookup of each cell fetches and parses it again.
     */
    fun clearCache() {
        synchronized(cellCache) { cellCache.clear() }
    }

    /**
     * Close errors are ignored and the field is always nulled.
     */
    fun closeDb() {
        synchronized(dbLock) {
            runCatching { db?.close() }
            db = null
        }
    }

    /**
     * Inflates zlib-wrapped data. Output starts at three times the input size, at least 64 bytes,
     * and is read in 8 KiB chunks until the stream ends. A pass that produces nothing while
     * needing more input stops the loop and returns what was inflated so far. end() frees the
     * native inflater even when malformed data throws DataFormatException.
     */
    @Throws(DataFormatException::class)
    internal fun inflateWkb(compressed: ByteArray): ByteArray {
        val inflater = Inflater()
        inflater.setInput(compressed)
        val output = ByteArrayOutputStream((compressed.size * 3).coerceAtLeast(64))
        val buffer = ByteArray(8 * 1024)
        try {
            while (!inflater.finished()) {
                val count = inflater.inflate(buffer)
                if (count == 0 && inflater.needsInput()) break
                output.write(buffer, 0, count)
            }
        } finally {
            inflater.end()
        }
        return output.toByteArray()
    }

    /**
     * If inflation fails, the raw bytes are parsed as WKB directly, so uncompressed blobs still
     * decode under a zlib setting. Empty payloads and parse errors become an empty cell. The
     * prepared geometry speeds up repeated intersects tests on the same cell.
     */
    private fun decodeCell(rawBlob: ByteArray, compressed: Boolean): CachedCell {
        val payload = if (compressed) {
            try {
                inflateWkb(rawBlob)
            } catch (_: DataFormatException) {
                rawBlob
            }
        } else {
            rawBlob
        }
        if (payload.isEmpty()) return CachedCell(null, null)
        return runCatching {
            val geometry = wkbReaderThreadLocal.get().read(payload)
            val prepared = PreparedGeometryFactory.prepare(geometry)
            CachedCell(geometry, prepared)
        }.getOrElse { CachedCell(null, null) }
    }

    /**
     * Key format is profile:x:y, for example P:604:-136. The lock is released while loading, so
     * two threads may load the same cell at once; both results are equal and the later put wins.
     */
    private fun getOrLoadCell(profile: String, gridX: Int, gridY: Int): CachedCell {
        val cacheKey = "$profile:$gridX:$gridY"
        synchronized(cellCache) {
            cellCache[cacheKey]?.let { return it }
        }

        // A test source returning null falls through to SQLite, which returns null when no
        // database is open.
        val cellBlob = customCellSource?.fetchCellWkb(profile, gridX, gridY)
            ?: querySqliteCell(profile, gridX, gridY)

        // Misses are cached as empty cells so they are not looked up again.
        val decoded = cellBlob?.let { decodeCell(it.first, it.second) } ?: CachedCell(null, null)

        synchronized(cellCache) {
            cellCache[cacheKey] = decoded
        }
        return decoded
    }

    /**
     * Returns the blob paired with whether it must be inflated, or null for no row, an empty blob,
     * a closed handle or a query error.
     */
    private fun querySqliteCell(profile: String, gridX: Int, gridY: Int): Pair<ByteArray, Boolean>? {
        // The handle is read under the lock, but the query runs outside it.
        val sqlite = synchronized(dbLock) { db } ?: return null
        if (!sqlite.isOpen) return null
        return runCatching {
            sqlite.rawQuery(
                """SELECT wkb FROM coverage_cells WHERE profile = ? AND grid_x = ? AND grid_y = ? LIMIT 1""",
                arrayOf(profile, gridX.toString(), gridY.toString()),
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    val blob = cursor.getBlob(0)
                    if (blob != null && blob.isNotEmpty()) {
                        blob to (wkbEncoding == "zlib")
                    } else null
                } else {
                    null
                }
            }
        }.getOrNull()
    }

    /**
     * Blank profiles, NaN coordinates and the not-ready state all answer false. The point is built
     * as (lon, lat) to match the x/y order of the stored geometry, and intersects also counts
     * points on a polygon boundary.
     */
    internal fun hasCoverageBlocking(profile: String, lat: Double, lon: Double): Boolean {
        if (profile.isBlank() || lat.isNaN() || lon.isNaN()) return false
        if (!isReady()) return false
        val (gridX, gridY) = gridCellFor(lat, lon)
        val cached = getOrLoadCell(profile, gridX, gridY)
        val prepared = cached.prepared ?: return false
        return prepared.intersects(geometryFactory.createPoint(Coordinate(lon, lat)))
    }

    /**
     * Repeats the cheap checks before switching to the IO dispatcher, then runs the blocking
     * lookup there.
     */
    suspend fun hasCoverage(profile: String, lat: Double, lon: Double): Boolean {
        if (profile.isBlank() || lat.isNaN() || lon.isNaN()) return false
        if (!isReady()) return false
        return withContext(Dispatchers.IO) { hasCoverageBlocking(profile, lat, lon) }
    }

    /**
     * Nearest grid cell with outdoor coverage for the Telstra, Optus and Vodafone / TPG profiles
     * within [searchRadiusCells] cells of the user.
     */
    fun findNearestOutdoorCellBlocking(
        userLat: Double,
        userLon: Double,
        searchRadiusCells: Int = 4,
    ): CoverageGridHit? {
        // Non-finite coordinates or a not-ready state give null. With the default radius of 4 the
        // search covers a 9 by 9 block of cells around the user's cell for each profile.
        if (!userLat.isFinite() || !userLon.isFinite() || !isReady()) return null
        val g = if (gridStep > 0) gridStep else DEFAULT_GRID_STEP
        val (centerX, centerY) = gridCellFor(userLat, userLon, g)
        val profiles = listOf(
            CoverageNetworkGroup.TELSTRA_FULL.outdoorProfile to "Telstra",
            CoverageNetworkGroup.OPTUS.outdoorProfile to "Optus",
            CoverageNetworkGroup.VODAFONE_TPG.outdoorProfile to "Vodafone / TPG",
        )
        // Maps each profile to its display label for the hit text.
        val fallbackLabels = profiles.toMap()
        val candidates = mutableListOf<Triple<String, Int, Int>>()

        // With a test source every cell and profile is fetched and decoded to find non-empty ones;
        // the SQLite path only lists rows that exist.
        if (customCellSource != null) {
            for (gx in (centerX - searchRadiusCells)..(centerX + searchRadiusCells)) {
                for (gy in (centerY - searchRadiusCells)..(centerY + searchRadiusCells)) {
                    for ((profile, _) in profiles) {
                        if (getOrLoadCell(profile, gx, gy).geometry != null) {
                            candidates.add(Triple(profile, gx, gy))
                        }
                    }
                }
            }
        } else {
            // A query error leaves the candidate list as far as it got, possibly empty.
            val sqlite = synchronized(dbLock) { db } ?: return null
            if (!sqlite.isOpen) return null
            runCatching {
                sqlite.rawQuery(
                    """
                    SELECT profile, grid_x, grid_y
                    FROM coverage_cells
                    WHERE profile IN (?,?,?)
                      AND grid_x BETWEEN ? AND ?
                      AND grid_y BETWEEN ? AND ?
                    """.trimIndent(),
                    arrayOf(
                        profiles[0].first,
                        profiles[1].first,
                        profiles[2].first,
                        (centerX - searchRadiusCells).toString(),
                        (centerX + searchRadiusCells).toString(),
                        (centerY - searchRadiusCells).toString(),
                        (centerY + searchRadiusCells).toString(),
                    ),
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        candidates.add(
                            Triple(cursor.getString(0), cursor.getInt(1), cursor.getInt(2)),
                        )
                    }
                }
            }
        }
        // No coverage row in range means null.
        if (candidates.isEmpty()) return null

        var best: CoverageGridHit? = null
        var bestKm = Double.MAX_VALUE
        // Distance goes to the geometry's centroid; when there is no geometry or the centroid is
        // not finite, the cell center (index + 0.5) × step is used, for example gy -136 at 0.25
        // gives latitude -33.875.
        for ((profile, gx, gy) in candidates) {
            val geometry = getOrLoadCell(profile, gx, gy).geometry
            val centroid = runCatching { geometry?.centroid }.getOrNull()
            val cellLat = centroid?.y?.takeIf { it.isFinite() } ?: ((gy + 0.5) * g)
            val cellLon = centroid?.x?.takeIf { it.isFinite() } ?: ((gx + 0.5) * g)
            val km = HospitalRepository.haversineKm(
                userLat,
                userLon,
                cellLat,
                cellLon,
            )
            // Strict less-than keeps the first candidate on equal distances.
            if (km < bestKm) {
                bestKm = km
                // The label is the profile's display name plus " coverage", or "Mobile coverage"
                // when the profile has no label.
                best = CoverageGridHit(
                    profile,
                    (fallbackLabels[profile] ?: "Mobile") + " coverage",
                    cellLat,
                    cellLon,
                )
            }
        }
        return best
    }

    /**
     * Builds a GeoJSON FeatureCollection of coverage polygons for the visible bounds, on the IO
     * dispatcher.
     */
    suspend fun buildCoverageGeoJsonInBounds(
        profile: String,
        bounds: MapBounds,
        maxCells: Int = 80,
    ): String = withContext(Dispatchers.IO) {
        if (!isReady()) return@withContext EMPTY_GEOJSON

        val g = if (gridStep > 0) gridStep else DEFAULT_GRID_STEP
        // Bounds become inclusive cell index ranges; inverted ranges, such as bounds whose west
        // edge lies east of the east edge, give empty GeoJSON.
        val startX = floor(bounds.westLon / g).toInt()
        val endX = floor(bounds.eastLon / g).toInt()
        val startY = floor(bounds.southLat / g).toInt()
        val endY = floor(bounds.northLat / g).toInt()
        if (endX < startX || endY < startY) return@withContext EMPTY_GEOJSON

        // Computed as Long so very wide bounds cannot overflow Int. Above 240 cells, per-cell
        // geometry gives way to merged cell rectangles.
        val visibleCellCount = (endX - startX + 1)
            .coerceAtLeast(0)
            .toLong() * (endY - startY + 1).coerceAtLeast(0).toLong()
        if (visibleCellCount <= 0L) return@withContext EMPTY_GEOJSON
        if (visibleCellCount > 240L) {
            return@withContext buildZoomedOutGridGeoJson(profile, startX, endX, startY, endY, g)
        }

        // Within maxCells, one extra ring of cells is loaded on each side so polygons in cells
        // bordering the view are drawn too.
        val pad = if (visibleCellCount <= maxCells) 1 else 0
        val minGridX = startX - pad
        val maxGridX = endX + pad
        val minGridY = startY - pad
        val maxGridY = endY + pad
        // Vertex budget per ring: 300 for up to 9 cells, 120 up to maxCells, else 32. For example
        // 64 visible cells with maxCells 80 gives 120 and, with padding, loads 10 by 10 cells.
        val simplifyVertices = when {
            visibleCellCount <= 9L -> 300
            visibleCellCount <= maxCells -> 120
            else -> 32
        }
        val sb = StringBuilder(4096).append("""{"type":"FeatureCollection","features":[""")
        var first = true
        for (gridX in minGridX..maxGridX) {
            for (gridY in minGridY..maxGridY) {
                // Each cell's polygons become separate features; polygons of neighbouring cells
                // are not merged.
                val geometry = getOrLoadCell(profile, gridX, gridY).geometry ?: continue
                first = appendGeometryFeatures(sb, geometry, first, simplifyVertices)
            }
        }
        sb.append("]}").toString()
    }

    /**
     * Draws each cell that has a row as a plain rectangle without reading its geometry. The range
     * is clamped to a fixed box; at step 0.25 that is x 440..624 and y -180..-36.
     */
    private fun buildZoomedOutGridGeoJson(
        profile: String,
        startX: Int,
        endX: Int,
        startY: Int,
        endY: Int,
        step: Double,
    ): String {
        val australiaWest = 110.0
        val australiaEast = 156.0
        val australiaSouth = -45.0
        val australiaNorth = -9.0
        val minX = maxOf(startX, floor(australiaWest / step).toInt())
        val maxX = minOf(endX, floor(australiaEast / step).toInt())
        val minY = maxOf(startY, floor(australiaSouth / step).toInt())
        val maxY = minOf(endY, floor(australiaNorth / step).toInt())
        if (maxX < minX || maxY < minY) return EMPTY_GEOJSON

        val runsByRow = LinkedHashMap<Int, MutableList<Int>>()
        // The test source is asked per cell without decoding; the SQLite path lists only existing
        // rows, ordered by row and then x.
        customCellSource?.let { source ->
            for (gridY in minY..maxY) {
                for (gridX in minX..maxX) {
                    if (source.fetchCellWkb(profile, gridX, gridY) != null) {
                        runsByRow.getOrPut(gridY) { mutableListOf() }.add(gridX)
                    }
                }
            }
        } ?: run {
            val sqlite = synchronized(dbLock) { db } ?: return EMPTY_GEOJSON
            if (!sqlite.isOpen) return EMPTY_GEOJSON
            // A query error leaves whatever rows were gathered, possibly none.
            runCatching {
                sqlite.rawQuery(
                    """
                    SELECT grid_y, grid_x
                    FROM coverage_cells
                    WHERE profile = ?
                      AND grid_x BETWEEN ? AND ?
                      AND grid_y BETWEEN ? AND ?
                    ORDER BY grid_y ASC, grid_x ASC
                    """.trimIndent(),
                    arrayOf(profile, minX.toString(), maxX.toString(), minY.toString(), maxY.toString()),
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        runsByRow.getOrPut(cursor.getInt(0)) { mutableListOf() }.add(cursor.getInt(1))
                    }
                }
            }
        }
        // No covered cell in range gives empty GeoJSON.
        if (runsByRow.isEmpty()) return EMPTY_GEOJSON

        val sb = StringBuilder(4096).append("""{"type":"FeatureCollection","features":[""")
        var first = true
        // Writes one closed five-point rectangle with four decimals. A run of x 600..602 in row
        // -136 at 0.25 gives west 150.0, east 150.75, south -34.0 and north -33.75.
        fun appendRect(runStartX: Int, runEndX: Int, gridY: Int) {
            val west = runStartX * step
            val east = (runEndX + 1) * step
            val south = gridY * step
            val north = (gridY + 1) * step
            if (!first) sb.append(',')
            first = false
            sb.append("""{"type":"Feature","properties":{},"geometry":{"type":"Polygon","coordinates":[[""")
            sb.append(
                String.format(
                    Locale.US,
                    "[%.4f,%.4f],[%.4f,%.4f],[%.4f,%.4f],[%.4f,%.4f],[%.4f,%.4f]",
                    west, south,
                    east, south,
                    east, north,
                    west, north,
                    west, south,
                ),
            )
            sb.append("]]}}")
        }

        // Merge horizontally adjacent cells of each row into one rectangle.
        for ((gridY, xs) in runsByRow) {
            // Run detection needs ascending x; equal neighbours do not split a run.
            xs.sort()
            var runStartX = xs[0]
            var previousX = xs[0]
            for (index in 1 until xs.size) {
                val x = xs[index]
                // A gap ends the current run: xs [3,4,5,8] yield rectangles 3..5 and 8..8.
                if (x > previousX + 1) {
                    appendRect(runStartX, previousX, gridY)
                    runStartX = x
                }
                previousX = x
            }
            appendRect(runStartX, previousX, gridY)
        }

        sb.append("]}")
        return sb.toString()
    }

    /**
     * Writes each Polygon, or each Polygon part of a MultiPolygon, as its own feature, and returns
     * the updated first flag so commas stay correct across cells; other geometry types write
     * nothing.
     */
    private fun appendGeometryFeatures(
        sb: StringBuilder,
        geom: Geometry,
        initialFirst: Boolean,
        maxRingVertices: Int = 120,
    ): Boolean {
        var first = initialFirst
        when (geom) {
            is Polygon -> {
                if (!first) sb.append(',')
                appendPolygonFeature(sb, geom, maxRingVertices); first = false
            }
            is MultiPolygon -> {
                for (i in 0 until geom.numGeometries) {
                    val poly = geom.getGeometryN(i) as? Polygon ?: continue
                    if (!first) sb.append(',')
                    appendPolygonFeature(sb, poly, maxRingVertices); first = false
                }
            }
        }
        return first
    }

    /**
     * Writes the exterior ring first and then each hole, all in one coordinates array.
     */
    private fun appendPolygonFeature(sb: StringBuilder, poly: Polygon, maxRingVertices: Int) {
        sb.append("""{"type":"Feature","properties":{},"geometry":{"type":"Polygon","coordinates":[""")
        appendRing(sb, poly.exteriorRing.coordinates, maxRingVertices)
        for (i in 0 until poly.numInteriorRing) {
            sb.append(',')
            appendRing(sb, poly.getInteriorRingN(i).coordinates, maxRingVertices)
        }
        sb.append("]}}")
    }

    /**
     * Rings are thinned only when they exceed four thirds of the budget, keeping every step-th
     * coordinate. For 1000 coordinates and budget 120 the step is 8, so indexes 0, 8, … 992 give
     * 125 points before the ring is closed. Locale.US keeps '.' as the decimal separator on any device.
     */
    private fun appendRing(sb: StringBuilder, coords: Array<Coordinate>, maxRingVertices: Int) {
        sb.append('[')
        val needsDecimation = coords.size > (maxRingVertices * 4 / 3)
        val step = if (needsDecimation) (coords.size / maxRingVertices).coerceAtLeast(2) else 1
        var written = 0
        var index = 0
        var lastWritten: Coordinate? = null
        while (index < coords.size) {
            if (written > 0) sb.append(',')
            val c = coords[index]
            sb.append(String.format(Locale.US, "[%.5f,%.5f]", c.x, c.y))
            written++
            lastWritten = c
            index += step
        }
        val first = coords.firstOrNull()
        val last = lastWritten
        // Repeats the input's first coordinate when the last written point differs from it.
        if (first != null && last != null && written > 0 &&
            (first.x != last.x || first.y != last.y)
        ) {
            sb.append(',')
            sb.append(String.format(Locale.US, "[%.5f,%.5f]", first.x, first.y))
        }
        sb.append(']')
    }
}
