/*
 * Keeps one shared, lazily opened copy of a bundled SQLite table of touring points of interest,
 * and answers viewport, layer and text searches against it. ensureInitialized copies the asset
 * into app storage when the file is missing, too small or older than the bundle, then opens it and
 * caches a row count; every query and write calls it first. One coroutine Mutex guards extraction
 * and the handle. The two write paths take that mutex again only after ensureInitialized has
 * returned, because a Mutex is not reentrant. Every row read goes through readRows, whose column
 * indexes follow the SELECT_COLUMNS order.
 */
package studio.calvaro.hitchnav.core.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.GZIPInputStream
import kotlin.math.cos
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import studio.calvaro.hitchnav.tools.map.PortalExploreLayer
import studio.calvaro.hitchnav.tools.map.PortalExplorePoi

/**
 * Loads and queries the bundled touring POI SQLite asset, extracting it to app storage
 * with an atomic swap.
 */
class TouringPoiDatabase private constructor(private val appContext: Context) {
    /**
     * Written only under initMutex, but read by the query methods without the lock, so it is
     * volatile; null means it is not opened yet or was closed before a re-extract.
     */
    @Volatile
    private var db: SQLiteDatabase? = null
    /**
     * Serialises extraction, opening and the two write paths; it is not reentrant, so no code may
     * call ensureInitialized while holding it.
     */
    private val initMutex = Mutex()
    /**
     * Row count read from the meta table on open; it stays 0 until an open succeeds and also when
     * that row is missing or not numeric.
     */
    @Volatile
    private var cachedTotalCount: Int = 0

    /**
     * Returns the cached count without touching the database, so it is 0 before the first
     * successful ensureInitialized.
     */
    fun totalLoadedCount(): Int = cachedTotalCount

    /**
     * Safe to call repeatedly: after the first success it only checks the file and the handle. Any
     * exception, including a failed extraction or open, is logged and reported as false rather
     * than thrown.
     */
    suspend fun ensureInitialized(): Boolean = withContext(Dispatchers.IO) {
        initMutex.withLock {
            runCatching {
                val dbFile = dbFile()
                dbFile.parentFile?.mkdirs()

                // Re-extracts when the file is absent, when it is under 1,000,000 bytes (treated
                // as truncated or empty), or when the bundle has a newer revision or a different
                // asset size.
                if (!dbFile.exists() || dbFile.length() < 1_000_000L || isBundledNewer()) {
                    // The open handle must be closed and cleared before its file is replaced.
                    // Clearing it also makes the check below reopen the new file.
                    closeQuietly()
                    extractAtomically(dbFile)
                }

                // Reopens only when there is no live handle, so a plain repeat call does no I/O
                // beyond the file checks above.
                if (db?.isOpen != true) {
                    val opened = runCatching {
                        SQLiteDatabase.openDatabase(
                            dbFile.absolutePath,
                            null,
                            SQLiteDatabase.OPEN_READWRITE,
                        )
                    }.getOrElse {
                        // A read-only handle still serves queries, but the update and patch
                        // methods see isReadOnly and return false or 0.
                        SQLiteDatabase.openDatabase(
                            dbFile.absolutePath,
                            null,
                            SQLiteDatabase.OPEN_READONLY,
                        )
                    }
                    db = opened
                    // A missing meta table or row, or an unparsable value, yields 0 instead of
                    // failing initialisation.
                    cachedTotalCount = runCatching {
                        opened.rawQuery(
                            "SELECT value FROM meta WHERE key = 'total_rows'",
                            null,
                        ).use { cursor ->
                            if (cursor.moveToFirst()) cursor.getString(0).toIntOrNull() ?: 0 else 0
                        }
                    }.getOrDefault(0)
                }
                // The result is true only if a handle is open at this point, whether it was just
                // opened or already open.
                db?.isOpen == true
            }.onFailure {
                Log.e(TAG, "Failed initializing $DB_FILE_NAME", it)
            }.getOrDefault(false)
        }
    }

    suspend fun queryPortalLayersInBounds(
        enabledLayers: Set<PortalExploreLayer>,
        bounds: MapBounds,
        perLayerLimit: Int = 260,
    ): Map<PortalExploreLayer, List<PortalExplorePoi>> = withContext(Dispatchers.IO) {
        // Returns an empty map without touching the database when no layers are asked for or
        // initialisation fails.
        if (enabledLayers.isEmpty()) return@withContext emptyMap()
        if (!ensureInitialized()) return@withContext emptyMap()
        val rdb = db ?: return@withContext emptyMap()

        // Each span is floored at 0.02 degrees and then padded by a quarter on every side. For
        // example, latitudes -34.0 to -33.0 give minLat -34.25 and maxLat -32.75. A 0.01-degree
        // span is widened to 0.02, so it is padded by 0.005 on each side.
        val latSpan = (bounds.northLat - bounds.southLat).coerceAtLeast(0.02)
        val lonSpan = (bounds.eastLon - bounds.westLon).coerceAtLeast(0.02)
        val pad = 0.25
        val minLat = bounds.southLat - latSpan * pad
        val maxLat = bounds.northLat + latSpan * pad
        val minLon = bounds.westLon - lonSpan * pad
        val maxLon = bounds.eastLon + lonSpan * pad
        // The centre comes from the unpadded bounds, so the nearest-first trim below ranks rows
        // around what is actually on screen.
        val centerLat = (bounds.southLat + bounds.northLat) * 0.5
        val centerLon = (bounds.westLon + bounds.eastLon) * 0.5

        // Fetches up to twice the per-layer limit so the trim has spare rows to choose from,
        // capped at 800. The default 260 gives 520; a limit of 500 gives 800, not 1000.
        val poolLimit = (perLayerLimit * 2).coerceAtMost(800)

        // Insertion order follows the iteration order of enabledLayers, so callers see layers in
        // that order.
        val result = LinkedHashMap<PortalExploreLayer, List<PortalExplorePoi>>(enabledLayers.size)
        for (layer in enabledLayers) {
            // Runs one query per layer. With no ORDER BY, which rows fill the pool limit is left
            // to SQLite.
            val sql = """
                SELECT $SELECT_COLUMNS FROM touring_pois
                WHERE portal_layer = ? AND lat BETWEEN ? AND ? AND lon BETWEEN ? AND ?
                LIMIT ?
            """.trimIndent()
            val rows = readRows(
                rdb,
                sql,
                arrayOf(
                    layer.id,
                    minLat.toString(),
                    maxLat.toString(),
                    minLon.toString(),
                    maxLon.toString(),
                    poolLimit.toString(),
                ),
            )
            // Over the limit, keep the rows nearest the viewport centre.
            val kept = if (rows.size <= perLayerLimit) {
                rows
            } else {
                // Ranks rows by squared distance in raw degrees, with longitude left unscaled for
                // latitude. This is enough to order rows near one centre but is not a true
                // distance.
                rows
                    .sortedBy { row ->
                        val dLat = row.lat - centerLat
                        val dLon = row.lon - centerLon
                        dLat * dLat + dLon * dLon
                    }
                    .take(perLayerLimit)
            }
            // Rows are tagged with the layer that was queried, not with the portal_layer text read
            // back from the row.
            result[layer] = kept.map { row -> row.toPortalExplorePoi(layer) }
        }
        result
    }

    /** Viewport query for POIs in the given categories. */
    suspend fun queryCategoriesInBounds(
        categories: Set<String>,
        bounds: MapBounds,
        limit: Int = 220,
    ): List<MapPoiItem> = withContext(Dispatchers.IO) {
        // Unlike the portal query, this one uses the bounds exactly as given, with no padding and
        // no nearest-first trim.
        if (categories.isEmpty()) return@withContext emptyList()
        if (!ensureInitialized()) return@withContext emptyList()
        val rdb = db ?: return@withContext emptyList()

        val catList = categories.toList()
        // Builds one placeholder per category, so three categories give "?,?,?". The args below
        // must list the categories first, in this same order.
        val placeholders = catList.joinToString(",") { "?" }
        val sql = """
            SELECT $SELECT_COLUMNS FROM touring_pois
            WHERE category IN ($placeholders)
              AND lat BETWEEN ? AND ? AND lon BETWEEN ? AND ?
            LIMIT ?
        """.trimIndent()
        // The limit is forced to at least 1, so a zero or negative limit still returns up to one
        // row.
        val args = catList + listOf(
            bounds.southLat.toString(),
            bounds.northLat.toString(),
            bounds.westLon.toString(),
            bounds.eastLon.toString(),
            limit.coerceAtLeast(1).toString(),
        )
        // With no ORDER BY, which rows fit under the limit is up to SQLite.
        readRows(rdb, sql, args.toTypedArray()).map { it.toMapPoiItem() }
    }

    /** Updates a POI's coordinates, plus its name and notes when given. */
    suspend fun updatePoiPositionAndDetails(
        poiId: String,
        newTitle: String,
        newLat: Double,
        newLon: Double,
        notes: String? = null,
    ): Boolean = withContext(Dispatchers.IO) {
        // Rejects a blank id, a non-finite coordinate, or a latitude of exactly 0.0 before any
        // database work.
        if (poiId.isBlank() || !newLat.isFinite() || !newLon.isFinite() || newLat == 0.0) return@withContext false
        // Called before taking initMutex, because ensureInitialized locks the same non-reentrant
        // mutex itself.
        if (!ensureInitialized()) return@withContext false

        // Holding the lock keeps a concurrent re-extract from closing or replacing the handle
        // during the update.
        initMutex.withLock {
            val rdb = db ?: return@withLock false
            if (rdb.isReadOnly) return@withLock false

            // Latitude and longitude are always written. A blank title leaves the name column
            // unchanged, and null or blank notes leave the notes unchanged, so notes can never be
            // cleared here.
            val values = ContentValues().apply {
                if (newTitle.isNotBlank()) put("name", newTitle.trim())
                put("lat", newLat)
                put("lon", newLon)
                if (!notes.isNullOrBlank()) {
                    put("notes", notes.trim())
                }
            }

            // The result is true only when a row with this id existed. Nothing is inserted for an
            // unknown id.
            val rows = rdb.update("touring_pois", values, "id = ?", arrayOf(poiId))
            rows > 0
        }
    }

    /**
     * Collects candidates from a town text match and a widening radius search around the user,
     * removes duplicates by id, and then applies brand and free-text filters. The brand and text
     * filters narrow the list only when they keep at least one row. The result is ordered brand
     * matches first, then nearest, then highest confidence.
     */
    suspend fun searchByCategories(
        categories: Set<String>,
        town: String? = null,
        brand: String? = null,
        query: String? = null,
        userLat: Double? = null,
        userLon: Double? = null,
        limit: Int = 25,
    ): List<MapPoiItem> = withContext(Dispatchers.IO) {
        if (categories.isEmpty()) return@withContext emptyList()
        if (!ensureInitialized()) return@withContext emptyList()
        val rdb = db ?: return@withContext emptyList()

        val townTerm = town?.trim()?.takeIf { it.isNotEmpty() }
        val brandTerm = brand?.trim()?.takeIf { it.isNotEmpty() }
        val queryTerm = query?.trim()?.takeIf { it.isNotEmpty() }
        // Both coordinates must be present and finite before either distance box or haversine
        // distances are used.
        val hasFinitePoint = userLat != null && userLon != null &&
            userLat.isFinite() && userLon.isFinite()

        val categoryList = categories.toList()
        val catPlaceholders = categoryList.joinToString(",") { "?" }
        val candidateRows = mutableListOf<TouringPoiRow>()

        // The town term is matched as a substring of town, name or address, so "Orange" also
        // matches an address or name that contains it.
        if (townTerm != null) {
            val like = "%$townTerm%"
            if (hasFinitePoint) {
                val lat0 = checkNotNull(userLat)
                val lon0 = checkNotNull(userLon)
                // Widens the longitude box so it spans about the same ground distance as the
                // latitude box. At latitude -33.9, cos is about 0.83, so lonDelta is about 0.78.
                // The 0.25 floor caps the widening at 4x beyond roughly 75.5 degrees.
                val cosLat = cos(Math.toRadians(lat0)).coerceAtLeast(0.25)
                val latDelta = 0.65
                val lonDelta = latDelta / cosLat
                val sql = """
                    SELECT $SELECT_COLUMNS FROM touring_pois
                    WHERE category IN ($catPlaceholders)
                      AND (town LIKE ? OR name LIKE ? OR address LIKE ?)
                      AND lat BETWEEN ? AND ? AND lon BETWEEN ? AND ?
                    LIMIT 120
                """.trimIndent()
                val args = categoryList + listOf(
                    like,
                    like,
                    like,
                    (lat0 - latDelta).toString(),
                    (lat0 + latDelta).toString(),
                    (lon0 - lonDelta).toString(),
                    (lon0 + lonDelta).toString(),
                )
                candidateRows.addAll(readRows(rdb, sql, args.toTypedArray()))
            } else {
                val sql = """
                    SELECT $SELECT_COLUMNS FROM touring_pois
                    WHERE category IN ($catPlaceholders)
                      AND (town LIKE ? OR name LIKE ? OR address LIKE ?)
                    LIMIT 120
                """.trimIndent()
                val args = categoryList + listOf(like, like, like)
                candidateRows.addAll(readRows(rdb, sql, args.toTypedArray()))
            }
        }

        // Radius rows are appended after any town hits, so distinctBy below keeps the town-hit
        // copy of a duplicated id.
        if (hasFinitePoint) {
            val lat0 = checkNotNull(userLat)
            val lon0 = checkNotNull(userLon)
            val looserTownHits = candidateRows.isNotEmpty()
            // When town matches already exist, only one 0.28-degree nearby pass is added.
            // Otherwise the radius grows through 0.3, 0.65, 1.5 and 2.25 degrees and stops at the
            // first radius that returns any row.
            val radii = if (looserTownHits) listOf(0.28) else listOf(0.3, 0.65, 1.5, 2.25)
            for (radiusDeg in radii) {
                val cosLat = cos(Math.toRadians(lat0)).coerceAtLeast(0.25)
                val lonDelta = radiusDeg / cosLat
                val sql = """
                    SELECT $SELECT_COLUMNS FROM touring_pois
                    WHERE category IN ($catPlaceholders)
                      AND lat BETWEEN ? AND ? AND lon BETWEEN ? AND ?
                    ORDER BY ((lat - ?) * (lat - ?) + (lon - ?) * (lon - ?)) ASC
                    LIMIT 120
                """.trimIndent()
                // The last four args fill the ORDER BY placeholders, so the 120 rows kept are the
                // nearest by squared degree distance.
                val args = categoryList + listOf(
                    (lat0 - radiusDeg).toString(),
                    (lat0 + radiusDeg).toString(),
                    (lon0 - lonDelta).toString(),
                    (lon0 + lonDelta).toString(),
                    lat0.toString(),
                    lat0.toString(),
                    lon0.toString(),
                    lon0.toString(),
                )
                val radiusRows = readRows(rdb, sql, args.toTypedArray())
                if (radiusRows.isNotEmpty()) {
                    candidateRows.addAll(radiusRows)
                    break
                }
            }
        }

        // Keeps the first row seen for each id.
        var rows = candidateRows.distinctBy { it.id }

        if (brandTerm != null) {
            val brandFiltered = rows.filter { row ->
                row.name.contains(brandTerm, ignoreCase = true) ||
                    row.brand.contains(brandTerm, ignoreCase = true)
            }
            // This is a soft filter. If no row names the brand, the unfiltered rows go on, and the
            // brand only affects ordering.
            if (brandFiltered.isNotEmpty()) rows = brandFiltered
        }

        if (queryTerm != null) {
            val textFiltered = rows.filter { row ->
                row.name.contains(queryTerm, ignoreCase = true) ||
                    row.subcat.contains(queryTerm, ignoreCase = true) ||
                    row.notes.contains(queryTerm, ignoreCase = true)
            }
            // Applied after the brand filter and kept only if non-empty. It searches name, subcat
            // and notes, not town or address.
            if (textFiltered.isNotEmpty()) rows = textFiltered
        }

        rows
            .map { row ->
                val distKm = if (hasFinitePoint) {
                    // Distances are real kilometres from MapPoiRepository.haversineKm, unlike the
                    // degree-based boxes used to fetch the rows.
                    MapPoiRepository.haversineKm(checkNotNull(userLat), checkNotNull(userLon), row.lat, row.lon)
                } else {
                    null
                }
                row to distKm
            }
            .sortedWith(
                compareBy<Pair<TouringPoiRow, Double?>>(
                    {
                        // Sort keys, in order: brand match (0 before 1); distance ascending, with
                        // unknown distances last through Double.MAX_VALUE; then confidence
                        // descending through negation.
                        val row = it.first
                        when {
                            brandTerm != null && (
                                row.name.contains(brandTerm, ignoreCase = true) ||
                                    row.brand.contains(brandTerm, ignoreCase = true)
                                ) -> 0
                            else -> 1
                        }
                    },
                    { it.second ?: Double.MAX_VALUE },
                    { -it.first.confidence },
                ),
            )
            .take(limit)
            .map { (row, dist) -> row.toMapPoiItem(dist) }
    }

    /**
     * Column indexes 0 to 18 must match the order of SELECT_COLUMNS. Null text columns become
     * empty strings, and the two flag columns stay null when NULL, true for 1 and false for any
     * other value.
     */
    private fun readRows(
        rdb: SQLiteDatabase,
        sql: String,
        args: Array<String>,
    ): List<TouringPoiRow> {
        val out = mutableListOf<TouringPoiRow>()
        // use closes the cursor even if building a row throws.
        rdb.rawQuery(sql, args).use { c ->
            while (c.moveToNext()) {
                out.add(
                    TouringPoiRow(
                        id = c.getString(0),
                        category = c.getString(1) ?: "",
                        portalLayer = c.getString(2) ?: "",
                        subcat = c.getString(3) ?: "",
                        name = c.getString(4) ?: "",
                        brand = c.getString(5) ?: "",
                        town = c.getString(6) ?: "",
                        state = c.getString(7) ?: "",
                        lat = c.getDouble(8),
                        lon = c.getDouble(9),
                        phone = c.getString(10) ?: "",
                        hours = c.getString(11) ?: "",
                        address = c.getString(12) ?: "",
                        postcode = c.getString(13) ?: "",
                        website = c.getString(14) ?: "",
                        notes = c.getString(15) ?: "",
                        isFreePubStay = if (c.isNull(16)) null else c.getInt(16) == 1,
                        wheelchair = if (c.isNull(17)) null else c.getInt(17) == 1,
                        confidence = c.getDouble(18),
                    ),
                )
            }
        }
        return out
    }

    /**
     * Applies UPSERT and DELETE patches in one transaction and returns how many patches changed a
     * row. Any other action string is skipped and not counted.
     */
    suspend fun applyMasterPatches(patches: List<MasterPoiPatch>): Int = withContext(Dispatchers.IO) {
        if (patches.isEmpty()) return@withContext 0
        if (!ensureInitialized()) return@withContext 0

        // As in the update method, the lock is taken only after ensureInitialized returns, and a
        // read-only handle applies nothing.
        initMutex.withLock {
            val rdb = db ?: return@withLock 0
            if (rdb.isReadOnly) return@withLock 0

            var appliedCount = 0
            // If an exception escapes the loop, the transaction is never marked successful, so
            // endTransaction rolls back every patch in the batch.
            rdb.beginTransaction()
            try {
                for (p in patches) {
                    if (p.action == "UPSERT") {
                        // Only non-null patch fields are written. Latitude and longitude are
                        // written only as a pair, so a patch with one coordinate moves nothing.
                        val cv = ContentValues().apply {
                            p.name?.let { put("name", it) }
                            p.category?.let { put("category", it) }
                            p.portalLayer?.let { put("portal_layer", it) }
                            p.town?.let { put("town", it) }
                            p.state?.let { put("state", it) }
                            if (p.lat != null && p.lon != null) {
                                put("lat", p.lat)
                                put("lon", p.lon)
                            }
                            p.address?.let { put("address", it) }
                            p.phone?.let { put("phone", it) }
                            p.hours?.let { put("hours", it) }
                            p.notes?.let { put("notes", it) }
                        }
                        // A patch with no writable field is skipped, even if no row with its id
                        // exists.
                        if (cv.size() > 0) {
                            val rows = rdb.update("touring_pois", cv, "id = ?", arrayOf(p.poiId))
                            if (rows > 0) {
                                appliedCount++
                            } else if (!p.name.isNullOrBlank() && p.lat != null && p.lon != null) {
                                // No row with this id: insert it, filling the columns the patch leaves out.
                                val insertCv = ContentValues(cv)
                                insertCv.put("id", p.poiId)
                                if (!insertCv.containsKey("category")) insertCv.put("category", p.category ?: "GROCERY_FOOD")
                                if (!insertCv.containsKey("portal_layer")) insertCv.put("portal_layer", p.portalLayer ?: "")
                                // subcat is always set from the patch category, and brand,
                                // postcode and website are always empty for inserted rows,
                                // whatever the patch holds.
                                insertCv.put("subcat", p.category ?: "")
                                insertCv.put("brand", "")
                                if (!insertCv.containsKey("town")) insertCv.put("town", "")
                                if (!insertCv.containsKey("state")) insertCv.put("state", "")
                                if (!insertCv.containsKey("phone")) insertCv.put("phone", "")
                                if (!insertCv.containsKey("hours")) insertCv.put("hours", "")
                                if (!insertCv.containsKey("address")) insertCv.put("address", "")
                                insertCv.put("postcode", "")
                                insertCv.put("website", "")
                                if (!insertCv.containsKey("notes")) insertCv.put("notes", "")
                                insertCv.putNull("is_free_pub_stay")
                                insertCv.putNull("wheelchair")
                                insertCv.put("confidence", 1.0)

                                // insertWithOnConflict returns the new row id, or -1 on error, so
                                // only a positive result counts as applied. CONFLICT_REPLACE
                                // replaces any row that clashes on a unique constraint.
                                val ins = rdb.insertWithOnConflict("touring_pois", null, insertCv, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE)
                                if (ins > 0) {
                                    appliedCount++
                                }
                            }
                        }
                    } else if (p.action == "DELETE") {
                        // Deleting by id is tried first. A miss falls through to the
                        // name-and-position match below.
                        val rows = rdb.delete("touring_pois", "id = ?", arrayOf(p.poiId))
                        if (rows > 0) {
                            appliedCount++
                        } else {
                            // Fall back to a name match near the given coordinates.
                            if (!p.name.isNullOrBlank() && p.lat != null && p.lon != null) {
                                val suppliedLat = p.lat
                                val suppliedLon = p.lon
                                // Matches a case-insensitive name within ±0.05 degrees of the
                                // given point, so latitude -33.87 covers -33.92 to -33.82. Every
                                // matching row is deleted, but the patch still counts once.
                                val latSlack = 0.05
                                val lonSlack = 0.05
                                val matched = rdb.delete(
                                    "touring_pois",
                                    "LOWER(name) = LOWER(?) AND lat BETWEEN ? AND ? AND lon BETWEEN ? AND ?",
                                    arrayOf(
                                        p.name,
                                        (suppliedLat - latSlack).toString(),
                                        (suppliedLat + latSlack).toString(),
                                        (suppliedLon - lonSlack).toString(),
                                        (suppliedLon + lonSlack).toString(),
                                    )
                                )
                                if (matched > 0) {
                                    appliedCount++
                                }
                            }
                        }
                    }
                }
                rdb.setTransactionSuccessful()
            } catch (e: Exception) {
                Log.w(TAG, "Failed applying master patches to touring_pois: ${e.message}")
                appliedCount = 0
            } finally {
                rdb.endTransaction()
            }
            appliedCount
        }
    }

    /**
     * The database lives in a touring_pois folder under the app's private files directory.
     */
    private fun dbFile(): File = File(File(appContext.filesDir, "touring_pois"), DB_FILE_NAME)

    /**
     * Returns the size of the first asset whose descriptor opens with a positive length, trying
     * the plain file first and then the gzip file. It returns -1 if neither gives one.
     */
    private fun bundledAssetLength(): Long {
        for (assetName in listOf(ASSET_PLAIN_PATH, ASSET_GZ_PATH)) {
            val len = runCatching { appContext.assets.openFd(assetName).use { it.length } }.getOrDefault(-1L)
            if (len > 0) return len
        }
        return -1L
    }

    /**
     * Opens the plain asset if it exists, otherwise the gzip one. It throws if neither opens, and
     * ensureInitialized reports that as false.
     */
    private fun openBundledAssetStream(): InputStream {
        for (assetName in listOf(ASSET_PLAIN_PATH, ASSET_GZ_PATH)) {
            val stream = runCatching { appContext.assets.open(assetName) }.getOrNull()
            if (stream != null) return stream
        }
        error("Could not open bundled asset $ASSET_PLAIN_PATH or $ASSET_GZ_PATH")
    }

    /**
     * The asset may be plain SQLite or gzip-compressed; the GZIP magic bytes decide which.
     */
    private fun openAutoDecompressed(rawIn: InputStream): InputStream {
        // The mark allows up to four bytes of read-ahead. Only two are read before reset, so the
        // returned stream still starts at the first byte of the asset.
        val buffered = rawIn.buffered(65536)
        buffered.mark(4)
        val b1 = buffered.read()
        val b2 = buffered.read()
        buffered.reset()
        return if (b1 == 0x1f && b2 == 0x8b) GZIPInputStream(buffered, 65536) else buffered
    }

    /**
     * Follows the same rule as needsReextractForRevision, using the stored revision and the stored
     * asset length.
     */
    private fun isBundledNewer(): Boolean {
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // With no stored revision the default 0 is used, so a first run re-extracts whenever
        // BUNDLED_REV is above 0.
        val installedRev = prefs.getInt(KEY_INSTALLED_REV, 0)
        if (installedRev < BUNDLED_REV) return true

        val bundledBytes = bundledAssetLength()
        // If no asset length can be read, only the revision decides, so an unreadable size never
        // forces a re-extract on its own.
        if (bundledBytes <= 0) return false
        val installedBytes = prefs.getLong(KEY_BUNDLED_GZ_BYTES, 0L)
        return installedBytes != bundledBytes
    }

    private fun extractAtomically(targetFile: File) {
        // Writes to a sibling temp file first, so the target is replaced only after a full, synced
        // copy exists. A leftover temp file from an earlier attempt is removed.
        val tmp = File(targetFile.parentFile, "$DB_FILE_NAME.tmp")
        if (tmp.exists()) tmp.delete()

        val bundledGzBytes = bundledAssetLength().coerceAtLeast(0L)

        openBundledAssetStream().use { raw ->
            openAutoDecompressed(raw).use { input ->
                FileOutputStream(tmp).use { out ->
                    input.copyTo(out, bufferSize = 65536)
                    // Syncs the data to disk before the streams close and the rename, so the file
                    // that gets renamed is complete.
                    out.fd.sync()
                }
            }
        }

        if (targetFile.exists()) targetFile.delete()
        // If the rename fails, the temp file is copied over the target and then deleted.
        if (!tmp.renameTo(targetFile)) {
            tmp.copyTo(targetFile, overwrite = true)
            tmp.delete()
        }

        // The revision and size are stored only after the file is in place. If the copy crashes,
        // the old values remain and the next call extracts again. apply writes asynchronously.
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_INSTALLED_REV, BUNDLED_REV)
            .putLong(KEY_BUNDLED_GZ_BYTES, bundledGzBytes)
            .apply()

        // The fresh file drops every earlier patch, so the master sync cursor is reset alongside
        // it. A failure there is logged and does not undo the extraction.
        resetMasterSyncCursorAfterReextract {
            AppDatabase.getInstance(appContext).resetMasterSyncCursorSync()
        }

        Log.i(TAG, "Extracted $DB_FILE_NAME (rev=$BUNDLED_REV, ${targetFile.length() / (1024 * 1024)} MB) and reset master_poi_sync_rev")
    }

    /**
     * Close errors are ignored. Clearing db makes ensureInitialized reopen the file.
     */
    private fun closeQuietly() {
        runCatching { db?.close() }
        db = null
    }

    companion object {
        const val DB_FILE_NAME = "australian_touring_pois.db"
        const val ASSET_PLAIN_PATH = "australian_touring_pois.db"
        const val ASSET_GZ_PATH = "australian_touring_pois.db.gz"
        const val BUNDLED_REV: Int = 7
        private const val KEY_INSTALLED_REV = "installed_rev"
        private const val KEY_BUNDLED_GZ_BYTES = "bundled_gz_bytes"
        private const val PREFS_NAME = "hitchnav_touring_pois_prefs"
        private const val TAG = "TouringPoiDatabase"


        /**
         * The order matters: readRows reads these columns by position 0 to 18.
         */
        private const val SELECT_COLUMNS =
            "id,category,portal_layer,subcat,name,brand,town,state,lat,lon,phone,hours,address,postcode,website,notes,is_free_pub_stay,wheelchair,confidence"

        @Volatile
        private var instance: TouringPoiDatabase? = null

        /**
         * Double-checked locking on the companion gives one instance per process. It holds the
         * application context, so the singleton never keeps a shorter-lived context alive.
         */
        fun getInstance(context: Context): TouringPoiDatabase = instance ?: synchronized(this) {
            instance ?: TouringPoiDatabase(context.applicationContext).also { instance = it }
        }

        /**
         * Matching ignores case because of uppercase(). Several keys share one label, and any
         * unknown category falls back to "Touring Stop".
         */
        fun displayLabelForCategory(category: String): String = when (category.uppercase()) {
            "PUB_TAVERN" -> "Country Pub"
            "BOTTLE_SHOP" -> "Bottle Shop"
            "SUPERMARKET", "GROCERY_FOOD" -> "Supermarket"
            "BAKERY" -> "Country Bakery"
            "CAFE_DINING" -> "Cafe"
            "DELI_SPECIALTY" -> "Deli & Specialty Food"
            "BUTCHER" -> "Butcher"
            "SPECIALTY_FOOD" -> "Butcher & Fresh Food"
            "SEAFOOD" -> "Seafood"
            "FRUIT_VEG" -> "Fruit & Veg"
            "DESSERT_SWEETS" -> "Desserts & Ice Cream"
            "MECHANIC_REPAIR" -> "Mechanic & Auto Repair"
            "PANEL_BEATER" -> "Panel Beater / Smash Repairs"
            "TYRE_SHOP" -> "Tyre Shop"
            "AUTO_PARTS" -> "Auto Parts"
            "HARDWARE", "HARDWARE_AUTO" -> "Hardware"
            "ELECTRICAL_SUPPLIES" -> "Electrical Supplies"
            "BUILDING_TIMBER" -> "Building & Timber Supplies"
            "LAUNDRY" -> "Laundromat"
            "DRY_CLEANER" -> "Dry Cleaner"
            "PHARMACY" -> "Chemist / Pharmacy"
            "OPTOMETRIST" -> "Optometrist"
            "DENTIST" -> "Dentist"
            "MEDICAL_CLINIC" -> "Medical Clinic"
            "PATHOLOGY_IMAGING" -> "Pathology & Imaging"
            "VET" -> "Vet"
            "WINERY_BREWERY", "WINERY_FARM_GATE" -> "Winery & Brewery"
            "CONVENIENCE" -> "Convenience Store"
            "CAFE" -> "Cafe"
            "LOOKOUT_SILO" -> "Lookout & Silo Art"
            "MUSEUM_HERITAGE" -> "Museum & Historic Site"
            "VISITOR_INFO" -> "Visitor Info Centre"
            "POLICE" -> "Police Station"
            "POST_OFFICE" -> "Post Office"
            "ATM" -> "ATM"
            "BANK" -> "Bank"
            "BANK_ATM" -> "Bank / ATM"
            "PUB_STAY" -> "Pub & Showground Stay"
            else -> "Touring Stop"
        }

    /**
     * Runs [resetCursor] best-effort after a re-extract: a failure is logged and reported as
     * false instead of aborting the caller.
     */
    internal fun resetMasterSyncCursorAfterReextract(resetCursor: () -> Unit): Boolean = try {
        // Catches Throwable, not only Exception, so even an Error from the reset leaves extraction
        // complete and returns false.
        resetCursor()
        true
    } catch (e: Throwable) {
        Log.w(TAG, "Failed resetting master_poi_sync_rev: ${e.message}")
        false
    }

    /** True when the on-disk DB must be replaced (new bundled rev or new asset bytes). */
    internal fun needsReextractForRevision(
        installedRev: Int,
        bundledRev: Int = BUNDLED_REV,
        installedBytes: Long = 0L,
        assetBytes: Long = 0L,
    ): Boolean = installedRev < bundledRev ||
        (assetBytes > 0 && installedBytes != assetBytes)
    }
}
