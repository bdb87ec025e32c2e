/*
 * Keeps a local SQLite store of user POI edits and road hazard pins in step with a remote HTTP
 * API. Edits are written to poi_overrides with pending_sync set to 1, then pushed one at a time by
 * POST, and the flag drops to 0 only after a success status. syncPoiOverrides retries the rows
 * still pending, then pulls the server's full override list into poi_overrides and patches the
 * per-type POI tables; TOURING and SUPPLIES rows go to a separate touring database only after the
 * main transaction ends. Hazards are pulled for a bounding box and upserted into hazard_pins, and
 * deletion requests are single POSTs. All network and disk work runs on Dispatchers.IO, and
 * failures come back as false or a partial count, never as thrown exceptions.
 */
package studio.calvaro.hitchnav.core.data

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import studio.calvaro.hitchnav.tools.camps.RvAmenity
import studio.calvaro.hitchnav.tools.camps.RvAmenityNormalizer
import java.util.Locale
import java.util.UUID

/**
 * Cloudflare Worker sync for POI overrides and road hazards.
 */
object HitchnavApiSyncClient {
    /**
     * Base for every endpoint path in this object; the pull, push, hazard and deletion URLs are
     * all built by appending a path to it.
     */
    const val API_BASE_URL: String = "https://sync-api.example"
    private const val TAG = "HitchnavApiSync"

    /**
     * Content type for every POST body built here (override pushes and deletion requests).
     */
    internal val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    /**
     * Persist a user POI edit to local `poi_overrides` and attempt to push it to the Worker.
     */
    suspend fun recordAndPushPoiOverride(
        appDatabase: AppDatabase,
        poiId: String,
        poiType: String,
        name: String?,
        lat: Double?,
        lon: Double?,
        amenitiesJson: String = "{}",
        notes: String? = null,
    ): Boolean = withContext(Dispatchers.IO) {
        // One timestamp is taken before the write, so updated_at_ms records when the edit was
        // saved locally, not when the push finished.
        val now = System.currentTimeMillis()
        val db = appDatabase.openWritable()
        val values = android.content.ContentValues().apply {
            put("poi_id", poiId)
            put("poi_type", poiType)
            put("name", name)
            if (lat != null) put("lat", lat) else putNull("lat")
            if (lon != null) put("lon", lon) else putNull("lon")
            put("amenities_json", amenitiesJson.ifBlank { "{}" })
            put("notes", notes)
            put("updated_at_ms", now)
            put("pending_sync", 1)
        }
        // The local row is written before any network call, so the edit survives a failed push.
        // CONFLICT_REPLACE keeps a single row per poi_id, holding the latest edit.
        db.insertWithOnConflict("poi_overrides", null, values, SQLiteDatabase.CONFLICT_REPLACE)

        // This blocks on the network inside the IO context. A false result leaves pending_sync at
        // 1, so a later syncPoiOverrides pushes the row again.
        val ok = pushSingleOverride(
            poiId = poiId,
            poiType = poiType,
            name = name,
            lat = lat,
            lon = lon,
            amenitiesJson = amenitiesJson,
            notes = notes,
        )
        // The flag is cleared only on a success status. Any other outcome, including an exception
        // caught inside pushSingleOverride, leaves the row queued.
        if (ok) {
            db.execSQL(
                "UPDATE poi_overrides SET pending_sync = 0 WHERE poi_id = ? AND updated_at_ms = ?",
                arrayOf<Any>(poiId, now),
            )
        }
        // The result reports only whether the push succeeded. The local save has already happened
        // either way.
        ok
    }

    /**
     * Push pending local overrides, then pull `GET /api/poi-overrides` and apply them to the local POI tables.
     * Returns the number of rows applied.
     */
    suspend fun syncPoiOverrides(appDatabase: AppDatabase): Int = withContext(Dispatchers.IO) {
        // seedIfNeeded runs before the writable handle is opened, so the POI tables that
        // applyOverrideToLocalTable updates are in place first.
        appDatabase.seedIfNeeded()
        val db = appDatabase.openWritable()
        // Only rows applied from the pull are counted. Successful pushes never increment this.
        var applied = 0

        // Holds the poi_ids whose push failed in this run. Pulled overrides for these ids are
        // skipped below, so the unsent local edit is not replaced by the server's older copy.
        val pendingErrored = HashSet<String>()
        db.rawQuery(
            """
            SELECT poi_id, poi_type, name, lat, lon, amenities_json, notes
            FROM poi_overrides
            WHERE pending_sync = 1
            """.trimIndent(),
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Columns are read by position, matching the order in the SELECT above. Nullable
                // columns are checked with isNull so a NULL lat or lon stays null and does not
                // become 0.0.
                val poiId = cursor.getString(0)
                val poiType = cursor.getString(1)
                val name = if (cursor.isNull(2)) null else cursor.getString(2)
                val lat = if (cursor.isNull(3)) null else cursor.getDouble(3)
                val lon = if (cursor.isNull(4)) null else cursor.getDouble(4)
                // A NULL or blank amenities column becomes "{}", the same empty-object default
                // used when saving.
                val amenitiesJson = cursor.getString(5).orEmpty().ifBlank { "{}" }
                val notes = if (cursor.isNull(6)) null else cursor.getString(6)
                // Pushes run one at a time in row order, each a separate blocking request. A
                // failing row does not stop the rest of the loop.
                val ok = pushSingleOverride(poiId, poiType, name, lat, lon, amenitiesJson, notes)
                if (ok) {
                    db.execSQL(
                        "UPDATE poi_overrides SET pending_sync = 0 WHERE poi_id = ?",
                        arrayOf(poiId),
                    )
                } else {
                    // The row keeps pending_sync = 1 and is retried on the next sync.
                    pendingErrored.add(poiId)
                }
            }
        }

        // Everything from here to the end is covered by the catch below. A network or parse
        // failure skips the whole pull but keeps the count already made.
        try {
            val req = Request.Builder()
                .url("$API_BASE_URL/api/poi-overrides")
                .header("User-Agent", "HitchNav-Android/2.0 (+https://app.example)")
                .get()
                .build()
            // Touring-type overrides are collected here and applied only after the main
            // transaction has ended, because they go to a different database.
            val touringPatches = mutableListOf<TouringOverridePatch>()
            HitchHttpClient.shared.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // On a non-success status, applied is still 0 at this point, since only pulled
                    // rows are counted.
                    return@withContext applied
                }
                val body = resp.body?.string() ?: return@withContext applied
                // A body that is not a JSON object throws here and is handled by the outer catch.
                // A missing "overrides" key is treated as an empty list.
                val root = JSONObject(body)
                val overrides = root.optJSONArray("overrides") ?: JSONArray()
                val now = System.currentTimeMillis()
                db.beginTransaction()
                try {
                    for (i in 0 until overrides.length()) {
                        val item = overrides.optJSONObject(i) ?: continue
                        val poiId = item.optString("poi_id", "").trim()
                        // Skips entries with no id, and entries whose local edit failed to push
                        // this run.
                        if (poiId.isBlank() || poiId in pendingErrored) continue
                        // A missing poi_type defaults to SLEEP_SPOT. Locale.ROOT keeps the
                        // uppercasing the same on every device locale, so the string comparisons
                        // below match.
                        val poiType = item.optString("poi_type", "SLEEP_SPOT").trim().uppercase(Locale.ROOT)
                        val name = (if (item.isNull("name")) "" else item.optString("name", "")).trim().ifBlank { null }
                        // Coordinates outside the accepted ranges (latitude -45..-9, longitude
                        // 110..156) become null rather than being stored. For example, lat 51.5 is
                        // stored as NULL, and the coordinate fields of the POI table are left
                        // unchanged.
                        val lat = item.optDouble("lat", Double.NaN).takeIf { !it.isNaN() && it in -45.0..-9.0 }
                        val lon = item.optDouble("lon", Double.NaN).takeIf { !it.isNaN() && it in 110.0..156.0 }
                        val amenitiesJson = item.optString("amenities_json", "{}").ifBlank { "{}" }
                        val notes = (if (item.isNull("notes")) "" else item.optString("notes", "")).trim().ifBlank { null }

                        // Pulled rows are stored with pending_sync = 0, so the next sync does not
                        // push them back. They replace any local row with the same poi_id.
                        val cv = android.content.ContentValues().apply {
                            put("poi_id", poiId)
                            put("poi_type", poiType)
                            put("name", name)
                            if (lat != null) put("lat", lat) else putNull("lat")
                            if (lon != null) put("lon", lon) else putNull("lon")
                            put("amenities_json", amenitiesJson)
                            put("notes", notes)
                            put("updated_at_ms", now)
                            put("pending_sync", 0)
                        }
                        db.insertWithOnConflict("poi_overrides", null, cv, SQLiteDatabase.CONFLICT_REPLACE)

                        // These types are not handled by applyOverrideToLocalTable. They need both
                        // coordinates to be patched, and an entry with a null lat or lon is stored
                        // in poi_overrides but otherwise dropped.
                        if (poiType == "TOURING" || poiType == "SUPPLIES") {
                            if (lat != null && lon != null) {
                                touringPatches.add(
                                    TouringOverridePatch(
                                        poiId = poiId,
                                        name = name,
                                        lat = lat,
                                        lon = lon,
                                        notes = notes,
                                    ),
                                )
                            }
                            // Touring rows are counted later, only when the touring database
                            // update succeeds.
                            continue
                        }

                        // Returns true only when a matching row in the POI table was actually
                        // updated. Unknown types and ids with no local row are not counted.
                        val ok = applyOverrideToLocalTable(db, poiId, poiType, name, lat, lon, amenitiesJson, notes)
                        if (ok) applied++
                    }
                    // Commits poi_overrides and the POI table patches together. If anything throws
                    // before this line, endTransaction rolls all of them back, and the catch below
                    // keeps the count made before the failure.
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                if (touringPatches.isNotEmpty()) {
                    // The touring database is opened through a context obtained from appDatabase.
                    // Its updates run outside the main transaction, so they are not rolled back
                    // with it.
                    val touringApp = TouringPoiDatabase.getInstance(appDatabase.contextForAssets)
                    for (patch in touringPatches) {
                        // A null name is passed as an empty title.
                        val ok = touringApp.updatePoiPositionAndDetails(
                            poiId = patch.poiId,
                            newTitle = patch.name.orEmpty(),
                            newLat = patch.lat,
                            newLon = patch.lon,
                            notes = patch.notes,
                        )
                        if (ok) applied++
                    }
                }
            }
        } catch (e: Throwable) {
            // Any Throwable, including runtime errors, is logged with its message only, and the
            // method still returns a count.
            Log.w(TAG, "Community POI override pull skipped: ${e.message}")
        }
        applied
    }

    /**
     * Fetch `GET /api/hazards` around a center (or a fixed default box when no center is given)
     * and upsert into the `hazard_pins` table.
     *
     * This is best-effort: failures are logged and reported as `false`.
     */
    suspend fun syncRoadHazards(
        appDatabase: AppDatabase,
        lat: Double? = null,
        lon: Double? = null,
    ): Boolean = withContext(Dispatchers.IO) {
        // seedIfNeeded runs before any write so that hazard_pins exists.
        appDatabase.seedIfNeeded()
        // With a center, the box spans 6 degrees each way, clamped to the accepted ranges. For
        // example, lat -20, lon 150 gives lat -26..-14 and lon 144..156, with 156 clamped from
        // 156.0. Without both values, a fixed default box is used.
        val boundsRect = if (lat != null && lon != null) {
            val minLat = (lat - 6.0).coerceIn(-45.0, -9.0)
            val maxLat = (lat + 6.0).coerceIn(-45.0, -9.0)
            val minLon = (lon - 6.0).coerceIn(110.0, 156.0)
            val maxLon = (lon + 6.0).coerceIn(110.0, 156.0)
            listOf(minLat, maxLat, minLon, maxLon)
        } else {
            listOf(-44.0, -10.0, 112.0, 155.0)
        }
        val minLat = boundsRect[0]
        val maxLat = boundsRect[1]
        val minLon = boundsRect[2]
        val maxLon = boundsRect[3]
        // Locale.US forces a dot as the decimal separator, so the query reads minLat=-26.00 and
        // not a locale-specific comma form. The bounds are rounded to two decimals.
        val q = String.format(
            Locale.US,
            "minLat=%.2f&maxLat=%.2f&minLon=%.2f&maxLon=%.2f",
            minLat,
            maxLat,
            minLon,
            maxLon,
        )
        val url = "$API_BASE_URL/api/hazards?$q"
        try {
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", "HitchNav-Android/2.0 (+https://app.example)")
                .get()
                .build()
            HitchHttpClient.shared.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext false
                val raw = resp.body?.string()?.trim().orEmpty()
                // An empty body counts as a successful sync with nothing to write.
                if (raw.isEmpty()) return@withContext true
                // Accepts either a bare JSON array or an object with a "hazards" array. Any other
                // body yields no rows but still returns true.
                val hazards: JSONArray = when {
                    raw.startsWith("[") -> JSONArray(raw)
                    raw.startsWith("{") -> JSONObject(raw).optJSONArray("hazards") ?: JSONArray()
                    else -> JSONArray()
                }
                val now = System.currentTimeMillis()
                // The database is opened only after a usable response has arrived, so failed
                // requests never open it.
                val db = appDatabase.openWritable()
                db.beginTransaction()
                try {
                    for (i in 0 until hazards.length()) {
                        val item = hazards.optJSONObject(i) ?: continue
                        val id = item.optString("id", "").trim()
                        // Entries without an id are skipped, because id is the key that
                        // CONFLICT_REPLACE deduplicates on.
                        if (id.isBlank()) continue
                        val lat = item.optDouble("latitude", Double.NaN)
                        val lon = item.optDouble("longitude", Double.NaN)
                        // A hazard with a missing coordinate, or one outside latitude -45..-9 or
                        // longitude 110..156, is dropped rather than clamped.
                        if (lat.isNaN() || lon.isNaN() || lat !in -45.0..-9.0 || lon !in 110.0..156.0) continue

                        val hazardType = item.optString("hazard_type", "").trim()
                        val category = HazardPinCategory.fromCode(hazardType)
                        // Road closure is accepted either as the number 1 or as the boolean true.
                        val isClosed = item.optInt("is_road_closed", 0) == 1 || item.optBoolean("is_road_closed", false)
                        // The title falls back to "Road Closed" for closures, otherwise to the
                        // category's label, when the description is blank.
                        val desc = (if (item.isNull("description")) "" else item.optString("description", "")).trim().ifBlank {
                            if (isClosed) "Road Closed" else category.label
                        }
                        // Only a finite, positive clearance is stored. A missing, zero or negative
                        // value becomes NULL.
                        val clearance = item.optDouble("clearance_meters", Double.NaN).takeIf { it.isFinite() && it > 0.0 }

                        val cv = android.content.ContentValues().apply {
                            put("id", id)
                            put("title", desc)
                            // The service's own type (flood_water, road_closure, ...) is what the
                            // road-closure readers match; the map reads it through fromCode.
                            put("category", hazardType.lowercase().ifBlank { category.code })
                            put("latitude", lat)
                            put("longitude", lon)
                            if (clearance != null) put("clearance_meters", clearance) else putNull("clearance_meters")
                            put("updated_at", now)
                        }
                        // Upserts by id. Hazards absent from this response are not removed from
                        // the table.
                        db.insertWithOnConflict("hazard_pins", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                true
            }
        } catch (e: Throwable) {
            // Any failure, including a rollback of a partly written batch, is logged and reported
            // as false.
            Log.w(TAG, "Road hazards sync skipped: ${e.message}")
            false
        }
    }

    /** POST `/api/poi-deletion-requests`. */
    suspend fun submitPoiDeletionRequest(
        poiId: String,
        poiType: String,
        poiName: String?,
        reason: String,
        notes: String? = null,
    ): Boolean = withContext(Dispatchers.IO) {
        // Each request gets a fresh "del-" prefixed random UUID, so resubmitting the same POI
        // creates a separate request. Blank optional fields are left out of the payload.
        val payload = JSONObject().apply {
            put("id", "del-" + UUID.randomUUID().toString())
            put("poiId", poiId)
            put("poiType", poiType)
            if (!poiName.isNullOrBlank()) put("poiName", poiName)
            put("reason", reason)
            if (!notes.isNullOrBlank()) put("notes", notes)
        }.toString()
        val req = Request.Builder()
            .url("$API_BASE_URL/api/poi-deletion-requests")
            .header("User-Agent", "HitchNav-Android/2.0 (+https://app.example)")
            .post(payload.toRequestBody(JSON_MEDIA))
            .build()
        // Exceptions from execute are turned into false. The response is closed by use once its
        // status has been read.
        runCatching {
            HitchHttpClient.shared.newCall(req).execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }


    /**
     * The when is exhaustive over MapLayerKind, so adding a layer kind without a mapping will not
     * compile. SUPPLIES maps to TOURING, one of the two types that syncPoiOverrides routes to the
     * touring database.
     */
    fun mapLayerToWirePoiType(layer: MapLayerKind): String = when (layer) {
        MapLayerKind.CAMPS -> "SLEEP_SPOT"
        MapLayerKind.FUEL -> "FUEL_STATION"
        MapLayerKind.DUMP_WATER -> "DUMP_WATER"
        MapLayerKind.HAZARDS -> "HAZARD"
        MapLayerKind.EV_CHARGERS -> "EV_CHARGER"
        MapLayerKind.SUPPLIES -> "TOURING"
    }

    /**
     * Returns true only for a success status. Any exception yields false, so callers treat a
     * network failure the same as a rejected push.
     */
    private fun pushSingleOverride(
        poiId: String,
        poiType: String,
        name: String?,
        lat: Double?,
        lon: Double?,
        amenitiesJson: String,
        notes: String?,
    ): Boolean {
        // Keys here are camelCase, while the pulled list uses snake_case keys. Blank name and
        // notes are left out of the payload.
        val json = JSONObject().apply {
            put("poiId", poiId)
            put("poiType", poiType)
            if (!name.isNullOrBlank()) put("name", name)
            // Coordinates are sent only as a pair and only within the accepted ranges. Otherwise
            // both are left out.
            if (lat != null && lon != null && lat in -45.0..-9.0 && lon in 110.0..156.0) {
                put("lat", lat)
                put("lon", lon)
            }
            put("amenitiesJson", amenitiesJson.ifBlank { "{}" })
            if (!notes.isNullOrBlank()) put("notes", notes)
        }.toString()
        val req = Request.Builder()
            .url("$API_BASE_URL/api/poi-overrides")
            .header("User-Agent", "HitchNav-Android/2.0 (+https://app.example)")
            .post(json.toRequestBody(JSON_MEDIA))
            .build()
        return runCatching {
            HitchHttpClient.shared.newCall(req).execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }


    private fun applyOverrideToLocalTable(
        db: SQLiteDatabase,
        poiId: String,
        poiType: String,
        name: String?,
        lat: Double?,
        lon: Double?,
        amenitiesJson: String,
        notes: String?,
    ): Boolean {
        // Dispatches on the uppercased wire type. Each branch returns true only when an UPDATE
        // actually changed a row, and other types return false without writing.
        return when (poiType) {
            "SLEEP_SPOT", "REST_AREA" -> {
                var amenCsv = ""
                var parkingType = ""
                // Reads the current amenities and parking type, because the override is merged
                // into these values rather than replacing them. A missing row ends the branch with
                // false.
                val snap = db.rawQuery(
                    "SELECT amenities_csv, parking_type FROM rv_parking_spots WHERE id = ?",
                    arrayOf(poiId),
                ).use { c ->
                    if (!c.moveToFirst()) return@use false
                    amenCsv = c.getString(0).orEmpty()
                    parkingType = c.getString(1).orEmpty()
                    true
                }
                if (!snap) return@applyOverrideToLocalTable false

                val amenitySet = RvAmenityNormalizer.parseCsv(amenCsv)
                // Merging is done by RvAmenityNormalizer. The flags read below come from this
                // merged set, not from the raw JSON.
                val merged = RvAmenityNormalizer.applyOverrideAmenitiesJson(amenitySet, amenitiesJson)
                // Invalid JSON is treated as an empty object, so only the merged amenity set
                // drives the result.
                val o = runCatching { JSONObject(amenitiesJson) }.getOrDefault(JSONObject())
                val noOvernight = merged.contains(RvAmenity.NO_OVERNIGHT)
                // An explicit fee_type is used only when it is free, donation or paid. Otherwise
                // the fee type is inferred from the merged flags in the order FREE, DONATION,
                // PAID, and when none is set the column is left as it is.
                val feeTypeExplicit = o.optString("fee_type", "")
                    .trim()
                    .lowercase(Locale.ROOT)
                    .takeIf { it == "free" || it == "donation" || it == "paid" }
                val inferredFeeType = feeTypeExplicit
                    ?: when {
                        merged.contains(RvAmenity.FREE) -> "free"
                        merged.contains(RvAmenity.DONATION) -> "donation"
                        merged.contains(RvAmenity.PAID) -> "paid"
                        else -> null
                    }
                val maxStayRaw = o.optString("maxStay", "").trim()
                // The first matching rule wins. No-overnight gives 0. A present, non-null
                // max_stay_hours that is not positive gives null and does not fall through to
                // maxStay, so the column is left alone. "Unlimited" gives -1, which is written as
                // NULL. Any other non-empty maxStay text is parsed by extractMaxStayHours.
                val maxStayHours = when {
                    noOvernight -> 0
                    o.has("max_stay_hours") && !o.isNull("max_stay_hours") -> {
                        o.optInt("max_stay_hours", 0).takeIf { it > 0 }
                    }
                    maxStayRaw.equals("Unlimited", ignoreCase = true) -> {
                        -1
                    }
                    maxStayRaw.isNotEmpty() -> RvAmenityNormalizer.extractMaxStayHours(maxStayRaw)
                    else -> null
                }
                val patch = android.content.ContentValues().apply {
                    if (!name.isNullOrBlank()) put("name", name)
                    if (lat != null && lon != null) {
                        put("latitude", lat)
                        put("longitude", lon)
                    }
                    put("amenities_csv", RvAmenityNormalizer.toCsv(merged))
                    if (inferredFeeType != null) put("fee_type", inferredFeeType)
                    if (maxStayHours != null) {
                        if (maxStayHours == -1) putNull("max_stay_hours") else put("max_stay_hours", maxStayHours)
                    }
                    // No-overnight forces DAY_REST_AREA. Otherwise a row stored as a day-only type
                    // is switched back to REST_AREA, and other parking types are left unchanged.
                    if (noOvernight) {
                        put("parking_type", "DAY_REST_AREA")
                    } else if (
                        parkingType.equals("DAY_REST_AREA", ignoreCase = true) ||
                        parkingType.equals("DAY_USE_ONLY", ignoreCase = true)
                    ) {
                        put("parking_type", "REST_AREA")
                    }
                    // The description is only replaced by non-blank notes, so a pulled override
                    // with no notes keeps the existing text.
                    if (!notes.isNullOrBlank()) put("description", notes)
                }
                db.update("rv_parking_spots", patch, "id = ?", arrayOf(poiId)) > 0
            }
            "EV_CHARGER" -> {
                val patch = android.content.ContentValues().apply {
                    if (!name.isNullOrBlank()) put("name", name)
                    if (lat != null && lon != null) {
                        put("latitude", lat)
                        put("longitude", lon)
                    }
                }
                // With no name and no coordinate pair there is nothing to write, so no UPDATE is
                // run and the row is not counted.
                if (patch.size() == 0) return@applyOverrideToLocalTable false
                db.update("ev_chargers", patch, "id = ?", arrayOf(poiId)) > 0
            }
            "FUEL_STATION" -> {
                val o = runCatching { JSONObject(amenitiesJson) }.getOrDefault(JSONObject())
                val patch = android.content.ContentValues().apply {
                    if (!name.isNullOrBlank()) put("name", name)
                    if (lat != null && lon != null) {
                        put("latitude", lat)
                        put("longitude", lon)
                    }
                    // Each flag that is present sets both the value and its verified column to 1.
                    // Flags absent from the JSON leave both columns as they are.
                    if (o.has("hasCaravanAccess")) {
                        val v = o.optBoolean("hasCaravanAccess")
                        put("has_caravan_access", if (v) 1 else 0)
                        put("caravan_access_verified", 1)
                    }
                    if (o.has("hasHighFlowDiesel")) {
                        val v = o.optBoolean("hasHighFlowDiesel")
                        put("has_high_flow_diesel", if (v) 1 else 0)
                        put("hf_diesel_verified", 1)
                    }
                    if (o.has("hasToilets")) {
                        val v = o.optBoolean("hasToilets")
                        put("has_toilets", if (v) 1 else 0)
                        put("toilets_verified", 1)
                    }
                }
                if (patch.size() == 0) return@applyOverrideToLocalTable false
                db.update("fuel_stations", patch, "id = ?", arrayOf(poiId)) > 0
            }
            "DUMP_WATER" -> {
                val o = runCatching { JSONObject(amenitiesJson) }.getOrDefault(JSONObject())
                val patch = android.content.ContentValues().apply {
                    if (!name.isNullOrBlank()) put("name", name)
                    if (lat != null && lon != null) {
                        put("latitude", lat)
                        put("longitude", lon)
                    }
                    // Only keys present in the JSON are written. An absent key leaves the stored
                    // value unchanged, while a present false writes 0.
                    if (o.has("dumpWorking")) put("has_dump_point", if (o.optBoolean("dumpWorking")) 1 else 0)
                    if (o.has("potableWater")) put("has_potable_water", if (o.optBoolean("potableWater")) 1 else 0)
                }
                // An override with no name, no coordinate pair and neither flag is not counted as
                // applied.
                if (patch.size() == 0) return@applyOverrideToLocalTable false
                db.update("dump_water_points", patch, "id = ?", arrayOf(poiId)) > 0
            }
            else -> false
        }
    }

    /** Pulled override for a touring POI, applied to the touring database after the main transaction. */
    private data class TouringOverridePatch(
        val poiId: String,
        val name: String?,
        val lat: Double,
        val lon: Double,
        val notes: String?,
    )
}
