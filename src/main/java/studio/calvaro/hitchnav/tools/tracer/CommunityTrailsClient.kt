/*
 * Talks to a community trails HTTP service: it fetches trails near a position, builds a JSON
 * submission from recorded points, and posts it. Both network calls run on the IO dispatcher
 * through one shared OkHttp client and never throw. A failed fetch yields an empty list and a
 * failed submission yields false. buildSubmissionPayload does no I/O, and its string is what
 * submitTrail sends as the request body.
 */
package studio.calvaro.hitchnav.tools.tracer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import studio.calvaro.hitchnav.core.data.HitchHttpClient

object CommunityTrailsClient {
    private const val apiBase = "https://trails-api.example"
    private const val userAgent = "HitchNav-Android/2.0 (+https://app.example)"
    private const val connectTimeoutMs = 8_000L
    private const val readTimeoutMs = 12_000L
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Built on first use with the short timeouts above, then reused by every request.
     */
    private val client: OkHttpClient by lazy {
        HitchHttpClient.withTimeouts(
            connectTimeoutMs,
            readTimeoutMs
        )
    }

    suspend fun fetchNearbyTrails(
        lat: Double,
        lon: Double,
        typeFilter: CommunityTrailType? = null,
        radiusKm: Int = 250
    ): List<CommunityTrailSummary> = withContext(Dispatchers.IO) {
        // Any exception, whether network, an unparsable body or a bad field, ends here and becomes
        // an empty list through getOrDefault.
        runCatching {
            // Empty unless a filter is given and it has a non-null apiCode.
            val typeQuery = typeFilter?.apiCode?.let { "&type=$it" }.orEmpty()
            // Locale.US keeps the decimal separator a dot on any device. Coordinates are formatted
            // to five decimals, so -16.4706123 becomes -16.47061, and at most 40 trails are asked
            // for.
            val url = String.format(
                Locale.US,
                "%s/api/trails?lat=%.5f&lon=%.5f&radiusKm=%d&limit=40%s",
                apiBase,
                lat,
                lon,
                radiusKm,
                typeQuery
            )
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", userAgent)
                .get()
                .build()
            // A non-2xx status gives an empty list rather than an error, and use closes the
            // response on every path.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@runCatching emptyList()
                val body = response.body?.string().orEmpty()
                // An empty or non-JSON body throws here and is caught by runCatching.
                val root = JSONObject(body)
                val array = root.optJSONArray("trails") ?: return@runCatching emptyList()
                buildList {
                    for (index in 0 until array.length()) {
                        // Entries that are not JSON objects are skipped silently.
                        val item = array.optJSONObject(index) ?: continue
                        val points = TracerGeometry.deserializeTrail(item.optString("points_json", "[]"))
                        // Trails need at least two points to be drawable.
                        if (points.size < 2) continue
                        // Missing fields fall back to fixed defaults. The distance from the user
                        // becomes null when the key is absent, so "unknown" stays distinct from
                        // zero.
                        add(
                            CommunityTrailSummary(
                                item.optString("id", ""),
                                item.optString("name", "Community Trail"),
                                CommunityTrailType.fromApi(item.optString("trail_type", "WALK")),
                                CommunityTrailDifficulty.fromApi(item.optString("difficulty", "MODERATE")),
                                item.optString("notes", ""),
                                item.optString("state", "AU"),
                                item.optDouble("distance_m", 0.0),
                                item.optDouble("elevation_gain_m", 0.0),
                                item.optDouble("elevation_loss_m", 0.0),
                                if (item.has("distance_from_user_km")) {
                                    item.optDouble("distance_from_user_km", 0.0)
                                } else {
                                    null
                                },
                                points
                            )
                        )
                    }
                }
            }
        }.getOrDefault(emptyList())
    }

    suspend fun submitTrail(payloadJson: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url("$apiBase/api/trails/submit")
                .header("User-Agent", userAgent)
                .post(payloadJson.toRequestBody(jsonMediaType))
                .build()
            // Only the status is checked, and the response body is ignored.
            client.newCall(request).execute().use { response -> response.isSuccessful }
        }.getOrDefault(false)
    }

    fun buildSubmissionPayload(
        name: String,
        trailType: CommunityTrailType,
        difficulty: CommunityTrailDifficulty,
        notes: String,
        points: List<TracerPoint>
    ): String {
        val pointArray = JSONArray().apply {
            // toLong truncates toward zero rather than rounding, so 12.34567891 becomes 12.345678
            // and -12.34567891 becomes -12.345678.
            points.forEach { point ->
                val item = JSONArray()
                    .put(((point.lat * 1_000_000.0).toLong()) / 1_000_000.0)
                    .put(((point.lon * 1_000_000.0).toLong()) / 1_000_000.0)
                // Altitude is added as a third element only when it is present and finite, cut to
                // 0.1 m (123.47 becomes 123.4). Each point entry therefore holds two or three
                // numbers.
                point.altM?.takeIf { it.isFinite() }?.let { altitude ->
                    item.put(((altitude * 10.0).toLong()) / 10.0)
                }
                put(item)
            }
        }
        // Name and notes are trimmed. The trail type is sent as its apiCode, but the difficulty is
        // sent as its enum name.
        return JSONObject()
            .put("name", name.trim())
            .put("trail_type", trailType.apiCode)
            .put("difficulty", difficulty.name)
            .put("notes", notes.trim())
            .put("points", pointArray)
            .toString()
    }
}
