/*
 * Talks to the HitchNav community backend for the UHF camp-yarn beacons, CampMate help requests
 * and the Bush Telegraph board. Every call is JSON over HTTPS; the device id and secret travel in
 * headers, locations only as geohash cells (the exact pin only when a request asks for it). Failures
 * come back as Result failures rather than exceptions.
 */
package studio.calvaro.hitchnav.core.community

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import studio.calvaro.hitchnav.core.data.HitchHttpClient
import java.io.IOException

/**
 * Wraps each backend endpoint in a suspend method that sends the request through the private call
 * helper. Most methods return a Result, so an HTTP error or network failure becomes a failure
 * value. postTelegraphMessage instead maps errors to its own result type. Each response field is
 * read with an opt* accessor and a default, so a missing field yields an empty string, zero, NaN
 * or null rather than an exception. getString is used only for the CampMate alert id.
 */
class CommunityApiClient(private val baseUrl: String = DEFAULT_BASE_URL) {
    private val client = HitchHttpClient.shared

    private class HttpFailure(val code: Int, val body: JSONObject) : IOException("HTTP $code")

    /**
     * Runs the blocking OkHttp call on the IO dispatcher. Any non-2xx status throws HttpFailure
     * carrying the status and the parsed body, so callers can read the server's error fields.
     */
    private suspend fun call(
        method: String,
        path: String,
        deviceId: String? = null,
        deviceSecret: String? = null,
        body: JSONObject? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(baseUrl + path).apply {
            deviceId?.let { header("X-Device-Id", it) }
            deviceSecret?.let { header("X-Device-Secret", it) }
            // GET sends no body, while POST always sends JSON, an empty object when the caller
            // gives none.
            if (method == "GET") get() else post((body ?: JSONObject()).toString().toRequestBody(JSON))
        }.build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // A blank or non-JSON body, such as an empty reply or an HTML error page, becomes an
            // empty object, so parsing never hides the HTTP status.
            val json = runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrDefault(JSONObject())
            if (!response.isSuccessful) throw HttpFailure(response.code, json)
            json
        }
    }

    /**
     * Joins the cells with commas, for example ["r3gx2","r3gx8"] gives "cells=r3gx2,r3gx8", and an
     * empty collection gives "cells=".
     */
    private fun cellsQuery(cells: Collection<String>) = "cells=" + cells.joinToString(",")

    /**
     * A JSON null, an absent key or a blank string all read as null, because optString alone would
     * give "" or the text "null".
     */
    private fun JSONObject.optNullableString(key: String): String? =
        if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

    /**
     * An absent or null key gives null, but a non-numeric value falls through to optInt's default
     * of 0.
     */
    private fun JSONObject.optNullableInt(key: String): Int? = if (isNull(key) || !has(key)) null else optInt(key)

    /**
     * An absent array gives an empty list, and entries that are not objects are skipped rather
     * than failing the whole list.
     */
    private inline fun <T> JSONArray?.mapObjects(transform: (JSONObject) -> T): List<T> =
        if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it)?.let(transform) }

    suspend fun postUhfBeacon(
        deviceId: String,
        deviceSecret: String,
        geohash5: String,
        handle: String,
        channel: Int,
        preset: UhfPresetStatus,
    ): Result<String> = runCatching {
        // If the reply lacks beacon_id the result is still a success holding an empty string.
        call("POST", "/api/uhf/beacons", deviceId, deviceSecret, JSONObject()
            .put("geohash5", geohash5).put("handle", handle).put("uhf_channel", channel).put("preset", preset.code))
            .optString("beacon_id")
    }

    suspend fun postUhfOffAir(deviceId: String, deviceSecret: String): Result<Boolean> = runCatching {
        // The ok flag defaults to true, because an error status has already thrown inside call.
        call("POST", "/api/uhf/beacons/off-air", deviceId, deviceSecret).optBoolean("ok", true)
    }

    suspend fun fetchNearbyUhfBeacons(cells: Collection<String>): Result<List<UhfBeaconItem>> = runCatching {
        call("GET", "/api/uhf/beacons?${cellsQuery(cells)}").optJSONArray("beacons").mapObjects {
            UhfBeaconItem(
                it.optString("beacon_id"), it.optString("geohash5"), it.optString("handle"),
                it.optInt("uhf_channel"), UhfPresetStatus.fromCode(it.optString("preset")),
                it.optString("updated_at"), it.optString("expires_at"),
            )
        }
    }

    suspend fun createCampMateAlert(
        deviceId: String,
        deviceSecret: String,
        alertType: CampMateAlertType,
        geohash4: String,
        approxArea: String,
        handle: String,
        rigSummary: String,
        camYarnChannel: Int?,
        optionalPhone: String?,
        lat: Double,
        lon: Double,
        soloPrivacyLock: Boolean,
    ): Result<String> = runCatching {
        // A missing channel or phone is sent as JSON null so the key is still present. The exact
        // lat/lon travel alongside the coarse geohash4, and getString makes a reply without
        // alert_id a failure.
        call("POST", "/api/campmate/alerts", deviceId, deviceSecret, JSONObject()
            .put("alert_type", alertType.code).put("geohash4", geohash4).put("approx_area", approxArea)
            .put("handle", handle).put("rig_summary", rigSummary).put("uhf_channel", camYarnChannel ?: JSONObject.NULL)
            .put("contact_phone", optionalPhone ?: JSONObject.NULL).put("lat", lat).put("lon", lon)
            .put("solo_privacy_lock", soloPrivacyLock))
            .getString("alert_id")
    }

    suspend fun fetchMyCampMateStatus(deviceId: String, deviceSecret: String, alertId: String): Result<CampMateMyStatus> =
        runCatching {
            val json = call("GET", "/api/campmate/alerts/$alertId/status", deviceId, deviceSecret)
            // When the server omits these fields, the status reads as OPEN and the lock as off.
            CampMateMyStatus(json.optString("status", "OPEN"), json.optBoolean("solo_privacy_lock", false))
        }

    suspend fun unlockCampMateGps(deviceId: String, deviceSecret: String, alertId: String): Result<Boolean> = runCatching {
        call("POST", "/api/campmate/alerts/$alertId/unlock-gps", deviceId, deviceSecret).optBoolean("ok", true)
    }

    suspend fun resolveCampMateAlert(deviceId: String, deviceSecret: String, alertId: String): Result<Boolean> = runCatching {
        call("POST", "/api/campmate/alerts/$alertId/resolve", deviceId, deviceSecret).optBoolean("ok", true)
    }

    suspend fun fetchNearbyCampMateAlerts(cells: Collection<String>): Result<List<CampMateCoarseAlert>> = runCatching {
        call("GET", "/api/campmate/alerts?${cellsQuery(cells)}").optJSONArray("alerts").mapObjects {
            // max_claims defaults to 3 when absent, and a missing coarse coordinate reads as NaN.
            CampMateCoarseAlert(
                it.optString("alert_id"), CampMateAlertType.fromCode(it.optString("alert_type")),
                it.optString("geohash4"), it.optString("approx_area"), it.optDouble("coarse_lat"),
                it.optDouble("coarse_lon"), it.optNullableInt("uhf_channel"), it.optInt("claims_count"),
                it.optInt("max_claims", 3), it.optString("created_at"), it.optString("expires_at"),
            )
        }
    }

    suspend fun claimCampMateAlert(deviceId: String, deviceSecret: String, alertId: String, handle: String): Result<CampMateClaimedDetails> =
        runCatching {
            val it = call("POST", "/api/campmate/alerts/$alertId/claim", deviceId, deviceSecret, JSONObject().put("handle", handle))
            CampMateClaimedDetails(
                it.optString("alert_id", alertId), CampMateAlertType.fromCode(it.optString("alert_type")),
                it.optString("approx_area"), it.optString("handle"), it.optString("rig_summary"),
                it.optNullableInt("uhf_channel"), it.optNullableString("contact_phone"),
                it.optBoolean("solo_privacy_lock"),
                if (it.isNull("exact_lat")) null else it.optDouble("exact_lat"),
                if (it.isNull("exact_lon")) null else it.optDouble("exact_lon"),
            )
        }

    suspend fun fetchTelegraphPosts(cells: Collection<String>): Result<List<TelegraphPostItem>> = runCatching {
        call("GET", "/api/telegraph/posts?${cellsQuery(cells)}").optJSONArray("posts").mapObjects {
            TelegraphPostItem(
                it.optString("post_id"), it.optNullableString("parent_id"), it.optString("geohash3"),
                it.optString("area_label"), TelegraphCategory.fromCode(it.optString("category")),
                it.optString("handle"), it.optString("message"), it.optString("created_at"), it.optString("expires_at"),
            )
        }
    }

    /** A post the moderation filter finds too harsh comes back with a softer suggestion (HTTP 422). */
    suspend fun postTelegraphMessage(
        deviceId: String,
        deviceSecret: String,
        geohash3: String,
        areaLabel: String,
        category: TelegraphCategory,
        handle: String,
        message: String,
        parentId: String?,
    ): TelegraphPostResult = try {
        val json = call("POST", "/api/telegraph/posts", deviceId, deviceSecret, JSONObject()
            .put("geohash3", geohash3).put("area_label", areaLabel).put("category", category.code)
            .put("handle", handle).put("message", message).put("parent_id", parentId ?: JSONObject.NULL))
        TelegraphPostResult.Published(json.optString("post_id"))
    } catch (failure: HttpFailure) {
        val suggestion = failure.body.optString("suggestion")
        if (failure.code == 422 && suggestion.isNotBlank()) TelegraphPostResult.NeedsSoftening(suggestion)
        else TelegraphPostResult.Error(failure.body.optString("error").ifBlank { "Bush Telegraph is unavailable (${failure.code})." })
    } catch (error: IOException) {
        // Reached for network-level failures, where no HTTP status came back.
        TelegraphPostResult.Error("No signal — try again when you're back in coverage.")
    }

    suspend fun flagTelegraphPost(deviceId: String, deviceSecret: String, postId: String): Result<Boolean> = runCatching {
        call("POST", "/api/telegraph/posts/$postId/flag", deviceId, deviceSecret).optBoolean("ok", true)
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://community-api.example"
        /**
         * Every POST body is sent as UTF-8 JSON with this media type.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
