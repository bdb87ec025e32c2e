/*
 * Sends a vehicle's category, make, model and optional year as a JSON POST, and turns the reply
 * into a RigSpecLookupEstimate, but only when the given speed is under the parked limit.
 * lookupParked runs on the IO dispatcher. It checks speed and input, writes the request, and reads
 * the body from the success or error stream. A success body then goes to parseResponse, which
 * keeps only values inside plausible ranges. Every failure, including the guards, returns as a
 * failed Result instead of being thrown.
 */
package studio.calvaro.hitchnav.core.data

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Online AI spec estimate — parked only. */
class RigSpecsLookupClient(
    private val endpointUrl: String = DEFAULT_ENDPOINT
) {

    suspend fun lookupParked(
        request: RigSpecLookupRequest,
        currentSpeedKmh: Double = 0.0
    ): Result<RigSpecLookupEstimate> = withContext(Dispatchers.IO) {
        runCatching {
            // Speed must be strictly below 5 km/h: 4.9 passes, but 5.0 fails with
            // IllegalStateException inside the Result.
            check(currentSpeedKmh < MAX_PARKED_SPEED_KMH) {
                "Online rig spec lookup is parked-only (pull over before looking up specs)."
            }

            val make = request.make.trim()
            val model = request.model.trim()
            // Make and model are trimmed first, so whitespace-only input fails here.
            require(make.isNotBlank() && model.isNotBlank()) {
                "Enter both make and model to look up specs."
            }

            val connection = (URL(endpointUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8_000
                readTimeout = 12_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }

            try {
                val body = JSONObject().apply {
                    put("category", request.category.trim().uppercase(Locale.ROOT))
                    put("make", make)
                    put("model", model)
                    if (request.year.isNotBlank()) {
                        put("year", request.year.trim())
                    }
                }.toString()

                connection.outputStream.use { stream ->
                    stream.write(body.toByteArray(Charsets.UTF_8))
                }

                val code = connection.responseCode
                // A non-2xx reply carries its body on errorStream, which may be null; orEmpty then
                // gives empty text.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val responseText = stream?.use { input ->
                    input.bufferedReader(Charsets.UTF_8).readText()
                }.orEmpty()

                if (code !in 200..299) {
                    // An error body that is not JSON or has no non-blank error field falls back to
                    // a status message, e.g. "Lookup failed (HTTP 503)".
                    val serverError = runCatching {
                        JSONObject(responseText).optString("error")
                    }.getOrNull()?.takeIf { it.isNotBlank() } ?: "Lookup failed (HTTP $code)"
                    error(serverError)
                }

                // A 2xx body that is empty or not a JSON object throws here and becomes a failed
                // Result.
                parseResponse(JSONObject(responseText))
            } finally {
                // Runs after success and after any throw once the connection is open.
                connection.disconnect()
            }
        }
    }

    companion object {
        const val DEFAULT_ENDPOINT = "https://api.service.example/api/rig-specs/lookup"
        const val MAX_PARKED_SPEED_KMH = 5.0

        fun parseResponse(root: JSONObject): RigSpecLookupEstimate {
            // Fields are read from a nested spec object if present, otherwise from the top level.
            val spec = root.optJSONObject("spec") ?: root

            // ATM is preferred; GVM is the fallback when ATM is missing or out of range.
            val atmKg = spec.optInt("atm_kg", 0).takeIf { it in 300..50_000 }
                ?: spec.optInt("gvm_kg", 0).takeIf { it in 500..50_000 }

            // A missing dimension reads as 0 and, like any out-of-range value, becomes null; a
            // 5000 mm height exceeds 4600 and is dropped. A literal "null" fuel type also counts
            // as absent.
            return RigSpecLookupEstimate(
                baseHeightMm = spec.optInt("base_height_mm", 0).takeIf { it in 1300..4600 },
                baseLengthMm = spec.optInt("base_length_mm", 0).takeIf { it in 3000..19000 },
                baseWidthMm = spec.optInt("base_width_mm", 0).takeIf { it in 1400..2600 },
                includesRooftopAcLikely = spec.optBoolean("includes_rooftop_ac_likely", false),
                fuelType = spec.optString("fuel_type", "").takeIf { it.isNotBlank() && it != "null" },
                atmOrGvmKg = atmKg,
                confidenceNote = spec.optString(
                    "confidence_note",
                    "Estimated online spec — please check against your compliance plate or tape measure."
                ),
                cached = root.optBoolean("cached", false),
                RigSpecSource.GEMINI_ESTIMATE,
                false
            )
        }
    }
}
