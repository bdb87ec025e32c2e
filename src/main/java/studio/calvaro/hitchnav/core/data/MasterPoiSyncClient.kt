/*
 * Keeps local POI stores in step with a remote master list and sends users' POI error reports.
 * syncMasterPatches pages through deltas by revision and parses each page with
 * parseMasterSyncResponse. It splits the patches by dataset between the touring store and the app
 * database, then saves the highest revision reached so the next run resumes from it. Error reports
 * are first written to an outbox table with pending_sync set, then posted; a successful post
 * clears the flag, and flushPendingErrorReports retries the oldest still-pending rows later. All
 * public work runs on the IO dispatcher.
 */
package studio.calvaro.hitchnav.core.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import studio.calvaro.hitchnav.core.voice.QueuedPoiErrorReport

/**
 * Pulls master POI deltas from the sync API and applies them to the right local store by dataset:
 * TOURING rows go to the touring POI database, the rest to the app database. Also queues POI error
 * reports in an outbox table and pushes them to the API.
 */
object MasterPoiSyncClient {
    private const val TAG = "MasterPoiSync"
    /**
     * Metadata key under which the last applied revision is stored as a decimal string; a missing
     * or non-numeric value restarts sync from revision 0.
     */
    const val META_KEY_MASTER_SYNC_REV = "master_poi_sync_rev"

    private const val MASTER_SYNC_URL =
        "https://poi-api.example/api/master-sync"
    private const val POI_ERROR_REPORTS_URL =
        "https://poi-api.example/api/poi-error-reports"

    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    /**
     * One decoded response page: currentRevision is the server's head revision, hasMore says
     * further pages follow, and patches holds only entries that passed parsing.
     */
    data class ParsedMasterSyncPage(
        val currentRevision: Long,
        val hasMore: Boolean,
        val patches: List<MasterPoiPatch>
    )

    /**
     * Creates the outbox on demand, so both report paths call it before touching the table; IF NOT
     * EXISTS makes repeated calls harmless and leaves an existing table's columns as they are.
     */
    private fun ensureOutboxTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS poi_error_reports_outbox (
                id TEXT NOT NULL PRIMARY KEY,
                poi_id TEXT NOT NULL DEFAULT '',
                poi_name TEXT NOT NULL,
                dataset TEXT NOT NULL DEFAULT 'TOURING',
                category TEXT NOT NULL DEFAULT '',
                issue_type TEXT NOT NULL DEFAULT 'OTHER',
                user_note TEXT NOT NULL,
                reported_lat REAL,
                reported_lon REAL,
                town TEXT NOT NULL DEFAULT '',
                state TEXT NOT NULL DEFAULT '',
                created_at_ms INTEGER NOT NULL,
                pending_sync INTEGER NOT NULL DEFAULT 1
            )
            """.trimIndent()
        )
    }

    /**
     * Returns true only when the HTTP post succeeds; the row is stored before the network call, so
     * a failed push still leaves it pending for flushPendingErrorReports.
     */
    suspend fun queueAndPushErrorReport(
        appDatabase: AppDatabase,
        report: QueuedPoiErrorReport
    ): Boolean = withContext(Dispatchers.IO) {
        appDatabase.seedIfNeeded()
        val db = appDatabase.openWritable()
        ensureOutboxTable(db)
        // CONFLICT_REPLACE keys on id, so queuing the same report again overwrites the old row and
        // resets pending_sync to 1.
        db.insertWithOnConflict(
            "poi_error_reports_outbox",
            null,
            ContentValues().apply {
                put("id", report.id)
                put("poi_id", report.poiId)
                put("poi_name", report.poiName)
                put("dataset", report.dataset)
                put("category", report.category)
                put("issue_type", report.issueType)
                put("user_note", report.userNote)
                // Absent or non-finite coordinates are stored as NULL, which the flush query reads
                // back as null.
                report.reportedLat?.takeIf { it.isFinite() }?.let { put("reported_lat", it) } ?: putNull("reported_lat")
                report.reportedLon?.takeIf { it.isFinite() }?.let { put("reported_lon", it) } ?: putNull("reported_lon")
                put("town", report.town)
                put("state", report.state)
                put("created_at_ms", report.createdAtMs)
                put("pending_sync", 1)
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
        val pushed = pushErrorReportHttp(report)
        // Only a successful push clears the flag; the row itself stays in the outbox after
        // sending.
        if (pushed) {
            db.execSQL(
                "UPDATE poi_error_reports_outbox SET pending_sync = 0 WHERE id = ?",
                arrayOf(report.id)
            )
        }
        pushed
    }

    /**
     * Returns how many reports were sent in this call. At most 25 pending rows are read, oldest
     * created_at_ms first, so a large backlog drains over several calls; a report whose post fails
     * stays pending and is picked up again next time.
     */
    suspend fun flushPendingErrorReports(appDatabase: AppDatabase): Int = withContext(Dispatchers.IO) {
        appDatabase.seedIfNeeded()
        val db = appDatabase.openWritable()
        ensureOutboxTable(db)
        val pending = mutableListOf<QueuedPoiErrorReport>()
        db.rawQuery(
            """
            SELECT id, poi_id, poi_name, dataset, category, issue_type, user_note,
                   reported_lat, reported_lon, town, state, created_at_ms
            FROM poi_error_reports_outbox
            WHERE pending_sync = 1
            ORDER BY created_at_ms ASC
            LIMIT 25
            """.trimIndent(),
            null
        ).use { c ->
            while (c.moveToNext()) {
                pending.add(
                    QueuedPoiErrorReport(
                        id = c.getString(0),
                        poiId = c.getString(1).orEmpty(),
                        poiName = c.getString(2).orEmpty(),
                        dataset = c.getString(3).orEmpty(),
                        category = c.getString(4).orEmpty(),
                        issueType = c.getString(5).orEmpty(),
                        userNote = c.getString(6).orEmpty(),
                        reportedLat = if (c.isNull(7)) null else c.getDouble(7),
                        reportedLon = if (c.isNull(8)) null else c.getDouble(8),
                        town = c.getString(9).orEmpty(),
                        state = c.getString(10).orEmpty(),
                        createdAtMs = c.getLong(11)
                    )
                )
            }
        }
        var pushedCount = 0
        // Reports are posted one by one and a failure does not stop the loop, so later reports can
        // still be sent.
        for (report in pending) {
            if (pushErrorReportHttp(report)) {
                db.execSQL(
                    "UPDATE poi_error_reports_outbox SET pending_sync = 0 WHERE id = ?",
                    arrayOf(report.id)
                )
                pushedCount++
            }
        }
        pushedCount
    }

    /**
     * Pulls deltas after the stored revision, up to 10 pages of at most 500 patches each, and
     * returns success, the starting revision, the revision reached and the number of rows changed.
     * A non-2xx response returns early without saving the revision, and any exception is logged
     * and reported as failure; in both cases patches applied from earlier pages stay applied.
     */
    suspend fun syncMasterPatches(
        appDatabase: AppDatabase,
        touringPoiDatabase: TouringPoiDatabase?,
        metadataStore: TileMetadataStore?
    ): MasterSyncResult = withContext(Dispatchers.IO) {
        appDatabase.seedIfNeeded()
        // A null metadata store means each call starts from revision 0 and nothing is persisted.
        val startingRevision = metadataStore?.getValue(META_KEY_MASTER_SYNC_REV)?.toLongOrNull() ?: 0L
        var sinceRev = startingRevision
        var totalApplied = 0
        var pageCount = 0
        val maxPages = 10

        try {
            var hasMore = true
            while (hasMore && pageCount < maxPages) {
                pageCount++
                val url = "$MASTER_SYNC_URL?sinceRev=$sinceRev&limit=500"
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "HitchNav-Android/2.0 (+https://app.example)")
                    .header("Accept", "application/json")
                    .get()
                    .build()

                // execute blocks, which is why the whole function runs on Dispatchers.IO; use
                // closes the response on every path.
                val body = HitchHttpClient.shared.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        // Returns from withContext directly, skipping the revision save below.
                        return@withContext MasterSyncResult(false, startingRevision, sinceRev, totalApplied)
                    }
                    response.body?.string().orEmpty()
                }

                val page = parseMasterSyncResponse(body)
                if (page.patches.isNotEmpty()) {
                    // Anything not exactly TOURING goes to the app database, where unknown
                    // datasets are counted as not applied.
                    val touringPatches = page.patches.filter { it.dataset == "TOURING" }
                    val appPatches = page.patches.filter { it.dataset != "TOURING" }

                    // Touring patches count toward totalApplied only when a touring database is
                    // supplied.
                    if (touringPatches.isNotEmpty() && touringPoiDatabase != null) {
                        totalApplied += touringPoiDatabase.applyMasterPatches(touringPatches)
                    }
                    if (appPatches.isNotEmpty()) {
                        val db = appDatabase.openWritable()
                        totalApplied += applyAppDatabasePatches(db, appPatches)
                    }

                    // The cursor moves to the highest revision in the page, e.g. sinceRev 120 with
                    // patch revisions 121 to 140 requests from 140 next.
                    val maxRev = page.patches.maxOf { it.revision }
                    sinceRev = maxOf(sinceRev, maxRev)
                }
                // On the last page, a head revision beyond the patches lets the cursor jump to it,
                // e.g. patches up to 140 with currentRev 155 and hasMore false leave sinceRev at
                // 155 for the next run.
                if (page.currentRevision > sinceRev && !page.hasMore) {
                    sinceRev = page.currentRevision
                }
                // An empty page ends the loop even if the server claims more, so a page with no
                // patches cannot keep it requesting the same revision.
                hasMore = page.hasMore && page.patches.isNotEmpty()
            }

            // Saved once after all pages, so the cursor is written only when the loop finishes
            // without an early return or exception.
            if (metadataStore != null && sinceRev >= startingRevision) {
                metadataStore.putValue(META_KEY_MASTER_SYNC_REV, sinceRev.toString())
            }

            MasterSyncResult(true, startingRevision, sinceRev, totalApplied)
        } catch (e: Exception) {
            Log.w(TAG, "Master delta sync skipped: ${e.message}")
            MasterSyncResult(false, startingRevision, sinceRev, totalApplied)
        }
    }

    /**
     * Turns one response body into a page; missing top-level fields fall back to currentRev 0,
     * hasMore false and no patches. Entries that are not objects, or lack a positive revision or a
     * non-blank poiId, are dropped. dataset, action, state and feeStatus are upper-cased, dataset
     * and action default to TOURING and UPSERT, and blank text fields become null. A body that is
     * not a JSON object throws JSONException, which syncMasterPatches catches.
     */
    internal fun parseMasterSyncResponse(jsonStr: String): ParsedMasterSyncPage {
        val root = JSONObject(jsonStr)
        val currentRevision = root.optLong("currentRev", 0L)
        val hasMore = root.optBoolean("hasMore", false)
        val patchesArray = root.optJSONArray("patches") ?: JSONArray()
        val patches = mutableListOf<MasterPoiPatch>()
        for (i in 0 until patchesArray.length()) {
            val obj = patchesArray.optJSONObject(i) ?: continue
            val revision = obj.optLong("revision", 0L)
            val poiId = obj.optString("poiId", "").trim()
            if (revision <= 0L || poiId.isEmpty()) continue
            var lat = obj.optDouble("lat", Double.NaN)
            var lon = obj.optDouble("lon", Double.NaN)
            // Coordinates are kept only as a pair, both finite and inside the accepted bounds.
            if (!(lat.isFinite() && lon.isFinite() &&
                    lat in -45.0..-9.0 &&
                    lon in 110.0..156.0)
            ) {
                lat = Double.NaN
                lon = Double.NaN
            }
            patches.add(
                MasterPoiPatch(
                    revision = revision,
                    poiId = poiId,
                    dataset = obj.optText("dataset", "TOURING").trim().uppercase(),
                    action = obj.optText("action", "UPSERT").trim().uppercase(),
                    name = obj.optText("name", "").trim().ifEmpty { null },
                    category = obj.optText("category", "").trim().ifEmpty { null },
                    portalLayer = obj.optText("portalLayer", "").trim().ifEmpty { null },
                    town = obj.optText("town", "").trim().ifEmpty { null },
                    state = obj.optText("state", "").trim().uppercase().ifEmpty { null },
                    lat = lat.takeIf { it.isFinite() },
                    lon = lon.takeIf { it.isFinite() },
                    address = obj.optText("address", "").trim().ifEmpty { null },
                    phone = obj.optText("phone", "").trim().ifEmpty { null },
                    hours = obj.optText("hours", "").trim().ifEmpty { null },
                    feeStatus = obj.optText("feeStatus", "").trim().uppercase().ifEmpty { null },
                    notes = obj.optText("notes", "").trim().ifEmpty { null },
                    updatedAtMs = obj.optLong("updatedAtMs", 0L)
                )
            )
        }
        return ParsedMasterSyncPage(
            currentRevision = currentRevision,
            hasMore = hasMore,
            patches = patches
        )
    }

    private fun JSONObject.optText(key: String, fallback: String): String =
        if (isNull(key)) fallback else optString(key, fallback)

    /**
     * Applies all app-side patches in one transaction and returns how many changed a row; if any
     * write throws, endTransaction in finally rolls back the whole batch and the exception reaches
     * syncMasterPatches.
     */
    private fun applyAppDatabasePatches(
        db: SQLiteDatabase,
        patches: List<MasterPoiPatch>
    ): Int {
        var applied = 0
        db.beginTransaction()
        try {
            for (patch in patches) {
                // Datasets outside these four are skipped without error.
                val didApply = when (patch.dataset) {
                    "DUMP_WATER" -> applyDumpWaterPatch(db, patch)
                    "EV" -> applyEvPatch(db, patch)
                    "CAMP" -> applyCampPatch(db, patch)
                    "FUEL" -> applyFuelPatch(db, patch)
                    else -> false
                }
                if (didApply) applied++
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return applied
    }

    /**
     * Camp patches are the only ones that can create rows: an upsert first updates the existing
     * spot, and when no row matches it inserts one, but only if the patch has a name and both
     * coordinates. Any action other than DELETE is treated as an upsert.
     */
    private fun applyCampPatch(db: SQLiteDatabase, patch: MasterPoiPatch): Boolean {
        if (patch.action == "DELETE") {
            return db.delete("rv_parking_spots", "id = ?", arrayOf(patch.poiId)) > 0
        }
        val values = ContentValues().apply {
            patch.name?.let { put("name", it) }
            patch.town?.let { put("town", it) }
            patch.state?.let { put("state", it) }
            val lat = patch.lat
            val lon = patch.lon
            if (lat != null && lon != null) {
                put("latitude", lat)
                put("longitude", lon)
            }
            patch.notes?.let { put("description", it) }
            patch.feeStatus?.let {
                put("fee_status", it)
                // fee_status keeps the upper-cased value and fee_type gets a lower-cased copy,
                // e.g. FREE gives fee_type free.
                put("fee_type", it.lowercase())
            }
        }
        // A patch carrying none of the mapped fields is reported as not applied instead of issuing
        // an empty UPDATE.
        if (values.size() == 0) return false
        val updated = db.update(
            "rv_parking_spots",
            values,
            "id = ?",
            arrayOf(patch.poiId)
        )
        if (updated > 0) return true
        if (patch.name != null && patch.lat != null && patch.lon != null) {
            // The insert fills the columns the patch cannot supply with fixed defaults so the new
            // row has every field set.
            values.put("id", patch.poiId)
            values.put("parking_type", "REST_AREA")
            values.put("max_length_meters", 15.0)
            values.put("amenities_csv", "")
            if (!values.containsKey("town")) values.put("town", "")
            if (!values.containsKey("state")) values.put("state", "")
            if (!values.containsKey("description")) values.put("description", "")
            if (!values.containsKey("fee_type")) values.put("fee_type", "UNKNOWN")
            if (!values.containsKey("fee_status")) values.put("fee_status", "UNKNOWN")
            return db.insertWithOnConflict(
                "rv_parking_spots",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            ) > 0L
        }
        return false
    }

    /**
     * Dump water, fuel and EV patches only update or delete existing rows; an upsert for an
     * unknown id changes nothing and returns false.
     */
    private fun applyDumpWaterPatch(db: SQLiteDatabase, patch: MasterPoiPatch): Boolean {
        if (patch.action == "DELETE") {
            return db.delete("dump_water_points", "id = ?", arrayOf(patch.poiId)) > 0
        }
        val values = ContentValues().apply {
            patch.name?.let { put("name", it) }
            patch.town?.let { put("town", it) }
            patch.state?.let { put("state", it) }
            val lat = patch.lat
            val lon = patch.lon
            if (lat != null && lon != null) {
                put("latitude", lat)
                put("longitude", lon)
            }
        }
        if (values.size() == 0) return false
        return db.update(
            "dump_water_points",
            values,
            "id = ?",
            arrayOf(patch.poiId)
        ) > 0
    }

    private fun applyFuelPatch(db: SQLiteDatabase, patch: MasterPoiPatch): Boolean {
        if (patch.action == "DELETE") {
            return db.delete("fuel_stations", "id = ?", arrayOf(patch.poiId)) > 0
        }
        val values = ContentValues().apply {
            patch.name?.let { put("name", it) }
            patch.town?.let { put("town", it) }
            patch.state?.let { put("state", it) }
            val lat = patch.lat
            val lon = patch.lon
            if (lat != null && lon != null) {
                put("latitude", lat)
                put("longitude", lon)
            }
        }
        if (values.size() == 0) return false
        return db.update(
            "fuel_stations",
            values,
            "id = ?",
            arrayOf(patch.poiId)
        ) > 0
    }

    /**
     * EV rows take name, address and coordinates; town and state from the patch are not written
     * here.
     */
    private fun applyEvPatch(db: SQLiteDatabase, patch: MasterPoiPatch): Boolean {
        if (patch.action == "DELETE") {
            return db.delete("ev_chargers", "id = ?", arrayOf(patch.poiId)) > 0
        }
        val values = ContentValues().apply {
            patch.name?.let { put("name", it) }
            patch.address?.let { put("address", it) }
            val lat = patch.lat
            val lon = patch.lon
            if (lat != null && lon != null) {
                put("latitude", lat)
                put("longitude", lon)
            }
        }
        if (values.size() == 0) return false
        return db.update(
            "ev_chargers",
            values,
            "id = ?",
            arrayOf(patch.poiId)
        ) > 0
    }

    /**
     * Posts a report as JSON and returns true only for a 2xx response; network errors are caught
     * and yield false, so callers keep the report pending.
     */
    private fun pushErrorReportHttp(report: QueuedPoiErrorReport): Boolean {
        val json = JSONObject().apply {
            put("id", report.id)
            put("poiId", report.poiId)
            put("poiName", report.poiName)
            put("dataset", report.dataset)
            put("category", report.category)
            put("issueType", report.issueType)
            put("userNote", report.userNote)
            val lat = report.reportedLat
            val lon = report.reportedLon
            // Coordinates are sent only as a pair inside the same bounds used when parsing sync
            // patches; otherwise lat and lon are left out of the body.
            if (lat != null && lon != null && lat in -45.0..-9.0 && lon in 110.0..156.0) {
                put("lat", lat)
                put("lon", lon)
            }
            put("town", report.town)
            put("state", report.state)
        }
        val request = Request.Builder()
            .url(POI_ERROR_REPORTS_URL)
            .header("User-Agent", "HitchNav-Android/2.0 (+https://app.example)")
            .post(json.toString().toRequestBody(JSON_MEDIA))
            .build()
        return runCatching {
            HitchHttpClient.shared.newCall(request).execute().use { response ->
                response.isSuccessful
            }
        }.getOrDefault(false)
    }
}
