/*
 * Sends guardian requests as JSON POSTs to one base URL, each carrying the device secret in an
 * X-Device-Secret header. Every public suspend method builds or accepts a body and goes through
 * postJson. postJson runs the blocking OkHttp call on the IO dispatcher and turns every outcome,
 * exceptions included, into a GuardianApiResult instead of throwing. The companion builders trim
 * identifiers, while heartbeat and pause bodies can also be built by callers and passed in as raw
 * strings.
 */
package studio.calvaro.hitchnav.core.guardian

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class GuardianApiClient(
    private val baseUrl: String = DEFAULT_BASE_URL,
    private val httpClient: OkHttpClient = defaultHttpClient()
) {
    suspend fun verifyContact(
        deviceId: String,
        deviceSecret: String,
        travellerName: String,
        contactName: String,
        contactEmail: String
    ): GuardianApiResult =
        postJson(
            path = "/guardian/verify-contact",
            deviceSecret = deviceSecret,
            jsonBody = buildVerifyContactJson(deviceId, travellerName, contactName, contactEmail)
        )

    suspend fun confirmContact(
        deviceId: String,
        deviceSecret: String,
        code: String
    ): GuardianApiResult =
        postJson(
            path = "/guardian/confirm-contact",
            deviceSecret = deviceSecret,
            jsonBody = buildConfirmContactJson(deviceId, code)
        )

    /**
     * Sends the body unchanged, for example a string from buildHeartbeatJson.
     */
    suspend fun sendHeartbeatJson(deviceSecret: String, heartbeatJson: String): GuardianApiResult =
        postJson("/guardian/heartbeat", deviceSecret, heartbeatJson)

    suspend fun sendTestAlert(deviceId: String, deviceSecret: String): GuardianApiResult =
        postJson("/guardian/test-alert", deviceSecret, buildDeviceOnlyJson(deviceId))

    suspend fun sendPause(deviceId: String, deviceSecret: String): GuardianApiResult =
        postJson("/guardian/pause", deviceSecret, buildDeviceOnlyJson(deviceId))

    /**
     * Same endpoint as sendPause, but with a caller-built body instead of only the device id.
     */
    suspend fun sendPauseJson(deviceSecret: String, pauseJson: String): GuardianApiResult =
        postJson("/guardian/pause", deviceSecret, pauseJson)

    private suspend fun postJson(
        path: String,
        deviceSecret: String,
        jsonBody: String
    ): GuardianApiResult = withContext(Dispatchers.IO) {
        val url = baseUrl.trimEnd('/') + path
        val request = Request.Builder()
            .url(url)
            .header("X-Device-Secret", deviceSecret)
            .header("Content-Type", "application/json")
            .post(jsonBody.toRequestBody(JSON_MEDIA_TYPE))
            .build()
        return@withContext try {
            // use closes the response and its body after they are read.
            httpClient.newCall(request).execute().use { response ->
                val text = response.body?.string()
                // An empty or non-JSON body leaves obj null.
                val obj = runCatching { JSONObject(text ?: "") }.getOrNull()
                // Success needs a 2xx status and no explicit false "ok" in the body, so a 200
                // reply of {"ok":false,"error":"x"} fails with the message "x".
                val ok = response.isSuccessful && (obj == null || obj.optBoolean("ok", true))
                if (ok) {
                    GuardianApiResult(ok = true, statusCode = response.code)
                } else {
                    // A missing or blank "error" field falls back to a message naming the HTTP
                    // code.
                    val err = obj?.optString("error")?.takeIf { it.isNotBlank() }
                        ?: "Server returned HTTP ${response.code}"
                    GuardianApiResult(ok = false, statusCode = response.code, errorMessage = err)
                }
            }
        } catch (e: Exception) {
            // -1 marks a request that got no HTTP response, such as a timeout or connection
            // failure.
            GuardianApiResult(ok = false, statusCode = -1, errorMessage = e.message ?: "Network error")
        }
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://guardian-api.example"

        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /**
         * The connect, read and write phases each time out after 15 seconds.
         */
        private fun defaultHttpClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build()

        fun buildVerifyContactJson(
            deviceId: String,
            travellerName: String,
            contactName: String,
            contactEmail: String
        ): String = JSONObject().apply {
            put("device_id", deviceId.trim())
            put("traveller_name", travellerName.trim())
            put("contact_name", contactName.trim())
            put("contact_email", contactEmail.trim().lowercase())
        }.toString()

        fun buildConfirmContactJson(deviceId: String, code: String): String =
            JSONObject().apply {
                put("device_id", deviceId.trim())
                put("code", code.trim())
            }.toString()

        fun buildHeartbeatJson(
            deviceId: String,
            lat: Double,
            lon: Double,
            accuracyM: Int,
            nearestPlace: String?,
            plannedDestination: String,
            rigSummary: String,
            iceSummary: String,
            windowHours: Int,
            deadlineUtc: String,
            expectedBlackspot: Boolean,
            trigger: String
        ): String = JSONObject().apply {
            // Only device_id is trimmed; the other strings are sent exactly as given.
            put("device_id", deviceId.trim())
            put("lat", lat)
            put("lon", lon)
            put("accuracy_m", accuracyM)
            // A null nearest place is sent as an empty string rather than omitted.
            put("nearest_place", nearestPlace ?: "")
            put("planned_destination", plannedDestination)
            put("rig_summary", rigSummary)
            put("ice_summary", iceSummary)
            put("window_hours", windowHours)
            put("deadline_utc", deadlineUtc)
            put("expected_blackspot", expectedBlackspot)
            put("trigger", trigger)
        }.toString()

        fun buildDeviceOnlyJson(deviceId: String): String =
            JSONObject().apply {
                put("device_id", deviceId.trim())
            }.toString()
    }
}
