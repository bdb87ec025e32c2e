/*
 * Carries one Guardian heartbeat snapshot and turns it into a JSON string with snake_case keys.
 * Callers fill the time fields with isoUtc and the text fields with strings that are already
 * formatted. toJsonString always writes the required fields and writes the optional ones only when
 * they have values.
 */
package studio.calvaro.hitchnav.core.guardian

import java.time.Instant

import org.json.JSONException
import org.json.JSONObject

data class GuardianHeartbeatPayload(
    val lastCheckInUtc: String,
    val deadlineUtc: String,
    val graceExpiresUtc: String,
    val windowHours: Int,
    val lat: Double?,
    val lon: Double?,
    val accuracyM: Int?,
    val nearestPlace: String?,
    val plannedDestination: String,
    val rigSummary: String,
    val iceSummary: String,
    val lastTrigger: String,
    val status: String,
) {
    @Throws(JSONException::class)
    fun toJsonString(): String {
        val json = JSONObject()
        json.put("last_checkin_utc", lastCheckInUtc)
        json.put("deadline_utc", deadlineUtc)
        json.put("grace_expires_utc", graceExpiresUtc)
        json.put("window_hours", windowHours)
        // Null coordinates and accuracy are left out entirely rather than written as JSON null, so
        // consumers must treat these keys as optional.
        lat?.let { json.put("lat", it) }
        lon?.let { json.put("lon", it) }
        accuracyM?.let { json.put("accuracy_m", it) }
        // A null or whitespace-only place name is left out, not sent as an empty value.
        if (!nearestPlace.isNullOrBlank()) {
            json.put("nearest_place", nearestPlace)
        }
        json.put("planned_destination", plannedDestination)
        json.put("rig_summary", rigSummary)
        json.put("ice_summary", iceSummary)
        json.put("last_trigger", lastTrigger)
        json.put("status", status)
        return json.toString()
    }

    companion object {
        /**
         * Instant.toString gives ISO-8601 in UTC with a trailing Z, for example
         * 1970-01-01T00:00:00Z for zero.
         */
        fun isoUtc(epochMs: Long): String = Instant.ofEpochMilli(epochMs).toString()
    }
}
