/*
 * Fetches current 10 m wind speed and gusts in km/h from Open-Meteo and keeps one cached snapshot.
 * Coordinates are rounded to two decimals for the cache key. A call for the same rounded cell
 * within 15 minutes reuses that snapshot unless forceRefresh is set. A non-success response, a
 * missing field or an exception yields null and leaves the cache unchanged. The cache fields are
 * touched only under cacheLock, but the network call runs outside it, so parallel callers may both
 * fetch and the later write wins.
 */
package studio.calvaro.hitchnav.core.data

import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Open-Meteo current surface wind.
 * Throttles fetches to 15 minutes or a tile change.
 */
object WindGustClient {
    private val client by lazy {
        HitchHttpClient.withTimeouts(4_000L, 5_000L)
    }

    private var cachedKey: String? = null
    private var cachedSnapshot: WindGustSnapshot? = null
    private val cacheLock = Any()

    suspend fun fetchCurrentWind(
        lat: Double,
        lon: Double,
        forceRefresh: Boolean = false,
    ): WindGustSnapshot? = withContext(Dispatchers.IO) {
        // For example, 51.5074, -0.1278 gives "51.51,-0.13"; Locale.US keeps the dot separator.
        val key = String.format(Locale.US, "%.2f,%.2f", lat, lon)
        val now = System.currentTimeMillis()
        if (!forceRefresh) {
            synchronized(cacheLock) {
                val cached = cachedSnapshot
                if (cachedKey == key && cached != null && now - cached.fetchedAtMs < 15 * 60_000L) {
                    return@withContext cached
                }
            }
        }

        // runCatching turns timeouts, I/O and JSON parse errors into null through getOrNull.
        runCatching {
            // The query uses four decimals, finer than the cache key, so a cached snapshot may
            // come from a nearby point in the same cell.
            val url = String.format(
                Locale.US,
                "https://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f" +
                    "&current=wind_speed_10m,wind_gusts_10m&wind_speed_unit=kmh",
                lat,
                lon,
            )
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "HitchNav-Android/2.0 (+https://towing-nav.example)")
                .get()
                .build()
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching null
                val body = resp.body?.string().orEmpty()
                val current = JSONObject(body).optJSONObject("current") ?: return@runCatching null
                val speed = current.optDouble("wind_speed_10m", Double.NaN)
                // A missing gust value falls back to the sustained speed.
                val gusts = current.optDouble("wind_gusts_10m", speed)
                if (!speed.isFinite()) return@runCatching null
                val snapshot = WindGustSnapshot(
                    windSpeedKmh = speed.coerceAtLeast(0.0),
                    windGustsKmh = if (gusts.isFinite()) gusts.coerceAtLeast(speed) else speed.coerceAtLeast(0.0),
                    fetchedAtMs = now,
                )
                synchronized(cacheLock) {
                    cachedKey = key
                    cachedSnapshot = snapshot
                }
                snapshot
            }
        }.getOrNull()
    }
}
