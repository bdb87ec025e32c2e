/*
 * Carries one beta report and serializes it to a JSON object with snake_case keys, leaving out
 * null optional fields.
 */
package studio.calvaro.hitchnav.core.data

import org.json.JSONObject

data class BetaReportPayload(
    val category: String,
    val testerName: String,
    val description: String,
    val appVersion: String? = null,
    val deviceModel: String? = null,
    val androidVersion: String? = null,
    val screenName: String? = null,
    val rigMode: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val diagnosticsJson: String? = null,
) {
    fun toJsonString(): String {
        val o = JSONObject()
        o.put("category", category)
        o.put("tester_name", testerName)
        o.put("description", description)
        appVersion?.let { o.put("app_version", it) }
        deviceModel?.let { o.put("device_model", it) }
        androidVersion?.let { o.put("android_version", it) }
        screenName?.let { o.put("screen_name", it) }
        rigMode?.let { o.put("rig_mode", it) }
        // Coordinates go out only as a pair; if either is missing, both are written as explicit
        // JSON null, so the lat and lon keys are always present.
        if (lat != null && lon != null) {
            o.put("lat", lat)
            o.put("lon", lon)
        } else {
            o.put("lat", JSONObject.NULL)
            o.put("lon", JSONObject.NULL)
        }
        // The diagnostics text is stored as a JSON string value, not as a nested array.
        diagnosticsJson?.let { o.put("diagnostics_json", it) }
        return o.toString()
    }
}
