/*
 * Loads three nationwide weather feeds (alerts, storm cells with radar coverage sites, and station
 * observations) from the weather API through a disk cache, plus hourly route wind forecasts from
 * Open-Meteo and PNG radar frames. Each feed goes through fetchCachedEndpoint, which serves a
 * fresh disk copy, revalidates with an ETag or falls back to a stale copy. A companion parse
 * function then turns the JSON into a snapshot, or into null if the JSON is malformed. Route winds
 * are sampled along the path, fetched in one batch request and held in a small in-memory map
 * guarded by routeWindLock. Radar frames are cached as files named by product and timestamp. The
 * transports block, so the suspend functions switch to Dispatchers.IO.
 */
package studio.calvaro.hitchnav.core.data

import android.content.Context
import java.io.File
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches nationwide BoM alert, storm and observation snapshots from the weather API
 * and caches them on disk.
 */
class NationwideWeatherRepository(
    private val cacheDir: File,
    private val apiBaseUrl: String = "https://weather-api.example",
    private val transport: WeatherHttpTransport = defaultOkHttpTransport(),
    private val binaryTransport: WeatherBinaryTransport = defaultOkHttpBinaryTransport(),
    private val radarFrameCacheDir: File = File(cacheDir, "radar_frames"),
    private val clockMs: () -> Long = { System.currentTimeMillis() },
) {
    // Puts the JSON feed cache under filesDir and the radar frames under cacheDir. It uses the
    // application context when there is one, so a short-lived context passed in is not held on to.
    // Every other parameter keeps its default.
    constructor(context: Context) : this(
        cacheDir = File((context.applicationContext ?: context).filesDir, "weather_cache"),
        radarFrameCacheDir = File((context.applicationContext ?: context).cacheDir, "radar_frames"),
    )

    // Every read and write of routeWindCache happens inside synchronized on this object, because
    // several coroutines on Dispatchers.IO can fetch route winds at the same time.
    private val routeWindLock = Any()
    // Maps a key built from the rounded sample coordinates to a pair of the fetch time (from
    // clockMs) and the parsed series. It is in memory only, so it is empty again for each new
    // repository instance.
    private val routeWindCache = HashMap<String, Pair<Long, List<RouteWindForecastSeries>>>()

    // Returns null only when there is neither a usable network response nor a disk copy, or when
    // the JSON that was obtained fails to parse. A malformed cached payload therefore also gives
    // null, not an older snapshot.
    suspend fun fetchAlerts(forceRefresh: Boolean = false): BomAlertsSnapshot? = withContext(Dispatchers.IO) {
        val cached = fetchCachedEndpoint(
            cacheStem = "alerts_nationwide",
            url = "$apiBaseUrl/api/weather/alerts/nationwide",
            refreshIntervalMs = ALERTS_REFRESH_MS,
            forceRefresh = forceRefresh,
        ) ?: return@withContext null
        // fromCache is true for a fresh disk hit, for a 304 revalidation and for a stale fallback
        // after a failed request. It is false only for a new 2xx body.
        val (entry, fromCache) = cached
        parseAlertsSnapshot(entry.json, entry.fetchedAtEpochMs, entry.etag, fromCache)
    }

    // Follows the same cache and revalidation path as fetchAlerts, with the storms cache stem and
    // STORMS_REFRESH_MS.
    suspend fun fetchStorms(forceRefresh: Boolean = false): BomStormsSnapshot? = withContext(Dispatchers.IO) {
        val cached = fetchCachedEndpoint(
            cacheStem = "storms_nationwide",
            url = "$apiBaseUrl/api/weather/storms/nationwide",
            refreshIntervalMs = STORMS_REFRESH_MS,
            forceRefresh = forceRefresh,
        ) ?: return@withContext null
        val (entry, fromCache) = cached
        parseStormsSnapshot(entry.json, entry.fetchedAtEpochMs, entry.etag, fromCache)
    }

    // Follows the same path as fetchAlerts, but observations are refreshed only after
    // OBS_REFRESH_MS, which is ten minutes instead of five.
    suspend fun fetchObs(forceRefresh: Boolean = false): BomObsSnapshot? = withContext(Dispatchers.IO) {
        val cached = fetchCachedEndpoint(
            cacheStem = "obs_nationwide",
            url = "$apiBaseUrl/api/weather/obs/nationwide",
            refreshIntervalMs = OBS_REFRESH_MS,
            forceRefresh = forceRefresh,
        ) ?: return@withContext null
        val (entry, fromCache) = cached
        parseObsSnapshot(entry.json, entry.fetchedAtEpochMs, entry.etag, fromCache)
    }

    // Returns one forecast series per sampled waypoint that parsed, at most MAX_OPEN_METEO_BATCH
    // of them. The result is empty for an empty route, and also when the request fails and nothing
    // is cached under the same key.
    suspend fun fetchRouteWindForecasts(
        routePoints: List<GeoPoint>,
        sampleSpacingKm: Double = 50.0,
        forceRefresh: Boolean = false,
    ): List<RouteWindForecastSeries> = withContext(Dispatchers.IO) {
        if (routePoints.isEmpty()) return@withContext emptyList()
        // A single-point route is returned unchanged by sampleRouteWaypoints, which is how
        // fetchCamp12hGustOutlook reuses this path for one location.
        val sampled = sampleRouteWaypoints(routePoints, sampleSpacingKm, MAX_OPEN_METEO_BATCH)
        if (sampled.isEmpty()) return@withContext emptyList()
        // Coarser rounding for the cache key so nearby routes share cached forecasts.
        val cacheKey = sampled.joinToString(";") { "%.2f,%.2f".format(Locale.US, it.lat, it.lon) }
        // The same timestamp is used to check the cache age and is later stored as
        // fetchedAtEpochMs on every parsed series.
        val now = clockMs()
        if (!forceRefresh) {
            synchronized(routeWindLock) {
                // A hit counts only while it is younger than 30 minutes. For example, an entry
                // stored at t=0 is served until t=29:59, and after that a new request is made.
                routeWindCache[cacheKey]?.takeIf { now - it.first < OPEN_METEO_ROUTE_CACHE_MS }?.second
                    ?.let { return@withContext it }
            }
        }
        // The URL carries four decimal places while the cache key carries two, so routes that
        // share a key may have asked for slightly different coordinates. The first response stored
        // under that key is what the later routes get.
        val lat = sampled.joinToString(",") { "%.4f".format(Locale.US, it.lat) }
        val lon = sampled.joinToString(",") { "%.4f".format(Locale.US, it.lon) }
        val url = "https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon" +
            "&hourly=wind_speed_10m,wind_gusts_10m,wind_direction_10m,weather_code" +
            "&wind_speed_unit=kmh&timezone=UTC&forecast_days=2"
        // Any exception, any non-2xx status or a blank body falls back to whatever is cached under
        // this key, whatever its age, and otherwise to an empty list.
        val json = runCatching { transport.get(url, null) }
            .getOrNull()
            ?.takeIf { it.statusCode in 200..299 }
            ?.body
            ?.takeIf { it.isNotBlank() }
            ?: return@withContext synchronized(routeWindLock) { routeWindCache[cacheKey]?.second.orEmpty() }
        val parsed = parseOpenMeteoBatch(json, sampled, now)
        // An empty parse result is not cached, so the next call tries the network again instead of
        // serving nothing for 30 minutes.
        if (parsed.isNotEmpty()) {
            synchronized(routeWindLock) {
                // The map is bounded by clearing it entirely once it holds more than 16 entries,
                // so at most 17 keys exist at any time. Clearing also drops fresh entries.
                if (routeWindCache.size > 16) routeWindCache.clear()
                routeWindCache[cacheKey] = now to parsed
            }
        }
        parsed
    }

    // Summarises the strongest wind expected at one location over roughly the next 12 hours. It
    // returns null when there is no forecast series or when no hour falls inside the window.
    suspend fun fetchCamp12hGustOutlook(
        lat: Double,
        lon: Double,
        forceRefresh: Boolean = false,
    ): Camp12hGustOutlook? = withContext(Dispatchers.IO) {
        val series = fetchRouteWindForecasts(
            listOf(GeoPoint(lat, lon)),
            sampleSpacingKm = OPEN_METEO_SAMPLE_SPACING_KM,
            forceRefresh = forceRefresh,
        ).firstOrNull() ?: return@withContext null
        val nowMs = clockMs()
        val horizonEnd = nowMs + CAMP_12H_WINDOW_MS
        // The window starts 30 minutes in the past so that the hour already under way still
        // counts. With nowMs at 10:20, the 10:00 reading is kept and the last reading kept is at
        // or before 22:20.
        val hours = series.hourly.filter { it.timeEpochMs in (nowMs - 30 * 60_000L)..horizonEnd }
        if (hours.isEmpty()) return@withContext null
        // Hours are ranked by gust and fall back to the sustained speed when the gust is missing.
        // A 40 km/h hour without a gust outranks a 30 km/h sustained hour that has a 35 km/h gust.
        // The reported gust can be null when the peak hour had none.
        val peak = hours.maxBy { it.windGustKmh ?: it.windSpeedKmh }
        Camp12hGustOutlook(
            peakGustKmh = peak.windGustKmh,
            peakSustainedKmh = peak.windSpeedKmh,
            peakTimeEpochMs = peak.timeEpochMs,
            peakWindDirDeg = peak.windDirectionDeg,
            fetchedAtEpochMs = series.fetchedAtEpochMs,
        )
    }

    /**
     * Loads PNG bytes for a radar frame, serving them from the on-disk frame cache when present
     * and caching newly downloaded PNGs.
     */
    suspend fun fetchRadarFrameBytes(productId: String, timestamp: String): ByteArray? =
        withContext(Dispatchers.IO) {
            // The product is upper-cased so that different spellings share one cache file and one
            // request path. The timestamp is only trimmed, so its case is kept.
            val normalizedProduct = productId.trim().uppercase(Locale.ROOT)
            val normalizedTimestamp = timestamp.trim()
            if (normalizedProduct.isBlank() || normalizedTimestamp.isBlank()) return@withContext null
            val cacheFile = File(radarFrameCacheDir, "${normalizedProduct}_$normalizedTimestamp.png")
            // Files of eight bytes or fewer are treated as missing and downloaded again. A cached
            // file is returned without checking its signature again. A read failure gives null and
            // does not retry the network.
            if (cacheFile.exists() && cacheFile.length() > 8L) {
                return@withContext runCatching { cacheFile.readBytes() }.getOrNull()
            }
            val url = "$apiBaseUrl/api/weather/radar-frame/$normalizedProduct/$normalizedTimestamp"
            val bytes = runCatching { binaryTransport.getBytes(url) }.getOrNull() ?: return@withContext null
            // PNG signature check
            val isPng = bytes.size >= 8 &&
                bytes[0] == 0x89.toByte() &&
                bytes[1] == 0x50.toByte() &&
                bytes[2] == 0x4E.toByte() &&
                bytes[3] == 0x47.toByte()
            if (!isPng) return@withContext null
            // The bytes are written to a temporary file first, then renamed into place, or copied
            // and deleted if the rename fails. This way a reader never sees a half-written frame.
            // Any failure here is swallowed and the downloaded bytes are still returned.
            runCatching {
                radarFrameCacheDir.mkdirs()
                val temp = File(radarFrameCacheDir, "${normalizedProduct}_${normalizedTimestamp}.png.tmp")
                temp.writeBytes(bytes)
                if (!temp.renameTo(cacheFile)) {
                    temp.copyTo(cacheFile, overwrite = true)
                    temp.delete()
                }
            }
            bytes
        }

    /** Deletes cached radar frame files older than [maxAgeMs] (defaults to two hours); returns how many were deleted. */
    fun pruneRadarFrameCache(maxAgeMs: Long = RADAR_FRAME_CACHE_TTL_MS): Int {
        if (!radarFrameCacheDir.exists()) return 0
        val cutoff = clockMs() - maxAgeMs
        var deleted = 0
        radarFrameCacheDir.listFiles()?.forEach { file ->
            if (file.isFile && file.lastModified() < cutoff && file.delete()) deleted++
        }
        return deleted
    }

    // Returns the entry together with a flag that tells whether it came from disk (true) or from a
    // new 2xx body (false). It returns null only when nothing usable exists on disk or from the
    // network.
    private fun fetchCachedEndpoint(
        cacheStem: String,
        url: String,
        refreshIntervalMs: Long,
        forceRefresh: Boolean,
    ): Pair<CachedEntry, Boolean>? {
        val now = clockMs()
        val cached = readDiskCache(cacheStem)
        // A forced refresh skips this shortcut but still keeps the cached copy, for its ETag and
        // as a fallback. A payload whose meta has no fetchedAtEpochMs reads as 0, so it always
        // counts as stale.
        if (!forceRefresh && cached != null && (now - cached.fetchedAtEpochMs) < refreshIntervalMs) {
            return cached to true
        }
        // The cached ETag is sent as If-None-Match, so an unchanged feed comes back as a 304
        // without a body.
        val response = runCatching { transport.get(url, cached?.etag) }.getOrNull()
        if (response != null) {
            when (response.statusCode) {
                // A 304 only moves the timestamp forward and rewrites the meta file, keeping the
                // old payload. With no local copy, a 304 falls through and the method returns
                // null.
                304 -> {
                    if (cached != null) {
                        val updated = cached.copy(
                            etag = response.etag ?: cached.etag,
                            fetchedAtEpochMs = now,
                        )
                        writeMetaOnly(cacheStem, updated.etag, updated.fetchedAtEpochMs)
                        return updated to true
                    }
                }
                in 200..299 -> {
                    val body = response.body
                    // A blank 2xx body is ignored, and the stale cached copy is returned below in
                    // its place.
                    if (!body.isNullOrBlank()) {
                        val entry = CachedEntry(json = body, etag = response.etag, fetchedAtEpochMs = now)
                        writeDiskCache(cacheStem, entry)
                        return entry to false
                    }
                }
            }
        }
        // The fallback for exceptions, for other status codes and for the empty cases above. A
        // stale copy is returned with fromCache true, whatever its age.
        return cached?.let { it to true }
    }

    private fun payloadFile(stem: String): File = File(cacheDir, "$stem.json")

    private fun metaFile(stem: String): File = File(cacheDir, "$stem.meta.json")

    // Both the payload file and the meta file must exist. The return inside the runCatching block
    // leaves readDiskCache itself, so a blank payload gives null. A read or JSON error in the meta
    // file also gives null.
    private fun readDiskCache(stem: String): CachedEntry? {
        val payload = payloadFile(stem)
        val meta = metaFile(stem)
        if (!payload.exists() || !meta.exists()) return null
        return runCatching {
            val metaJson = JSONObject(meta.readText())
            // writeMetaOnly leaves the etag key out when it has none. A missing key and a blank
            // value both become null here.
            val etag = metaJson.optString("etag", "").takeIf { it.isNotBlank() }
            val fetchedAt = metaJson.optLong("fetchedAtEpochMs", 0L)
            val json = payload.readText()
            if (json.isBlank()) return null
            CachedEntry(json = json, etag = etag, fetchedAtEpochMs = fetchedAt)
        }.getOrNull()
    }

    // The payload is written through a temporary file and rename, and only then is the meta file
    // written. A reader therefore finds the meta of the previous payload at worst, and never a
    // meta file without its payload. All errors are swallowed.
    private fun writeDiskCache(stem: String, entry: CachedEntry) {
        runCatching {
            cacheDir.mkdirs()
            val tempPayload = File(cacheDir, "$stem.json.tmp")
            tempPayload.writeText(entry.json)
            val payload = payloadFile(stem)
            if (!tempPayload.renameTo(payload)) {
                tempPayload.copyTo(payload, overwrite = true)
                tempPayload.delete()
            }
            writeMetaOnly(stem, entry.etag, entry.fetchedAtEpochMs)
        }
    }

    // Writes the meta file directly, not through a temporary file. It is also called alone after a
    // 304 to move fetchedAtEpochMs forward without touching the payload.
    private fun writeMetaOnly(stem: String, etag: String?, fetchedAtEpochMs: Long) {
        runCatching {
            cacheDir.mkdirs()
            val json = JSONObject().apply {
                if (!etag.isNullOrBlank()) put("etag", etag)
                put("fetchedAtEpochMs", fetchedAtEpochMs)
            }
            metaFile(stem).writeText(json.toString())
        }
    }

    // One cached feed response: the raw JSON text, the server ETag if any, and the time it was
    // last fetched or revalidated.
    private data class CachedEntry(
        val json: String,
        val etag: String?,
        val fetchedAtEpochMs: Long,
    )

    companion object {
        /**
         * Minimum age before the alerts feed is requested again, unless the caller forces a
         * refresh. The storms feed uses the same five minutes.
         */
        const val ALERTS_REFRESH_MS = 5 * 60_000L
        const val STORMS_REFRESH_MS = 5 * 60_000L
        const val OBS_REFRESH_MS = 10 * 60_000L
        private const val OPEN_METEO_SAMPLE_SPACING_KM = 50.0
        const val OPEN_METEO_ROUTE_CACHE_MS = 30 * 60_000L
        const val MAX_OPEN_METEO_BATCH = 25
        /**
         * Twelve hours in milliseconds, the forward horizon of fetchCamp12hGustOutlook.
         */
        private const val CAMP_12H_WINDOW_MS = 12 * 60 * 60_000L
        const val RADAR_FRAME_CACHE_TTL_MS = 2 * 60 * 60_000L
        const val USER_AGENT = "HitchNav-Android/2.0 (+https://app-site.example)"

        /**
         * The response is closed by use after the body is read. Any non-successful status gives
         * null, while network errors propagate to the caller, which catches them with runCatching.
         */
        fun defaultOkHttpBinaryTransport(): WeatherBinaryTransport = WeatherBinaryTransport { url ->
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", USER_AGENT)
                .get()
                .build()
            HitchHttpClient.shared.newCall(request).execute().use { response ->
                if (response.isSuccessful) response.body?.bytes() else null
            }
        }

        /**
         * If-None-Match is sent only for a non-blank ETag. The call blocks on execute, so it must
         * run off the main thread, as the Dispatchers.IO callers do.
         */
        fun defaultOkHttpTransport(): WeatherHttpTransport = WeatherHttpTransport { url, etag ->
            val requestBuilder = Request.Builder()
                .url(url)
                .header("User-Agent", USER_AGENT)
                .get()
            if (!etag.isNullOrBlank()) {
                requestBuilder.header("If-None-Match", etag)
            }
            val request = requestBuilder.build()
            HitchHttpClient.shared.newCall(request).execute().use { response ->
                val body = when (response.code) {
                    // A 304 carries no body. Leaving it null lets fetchCachedEndpoint tell it
                    // apart from a 2xx with content.
                    304 -> null
                    else -> response.body?.string()
                }
                WeatherHttpResponse(
                    statusCode = response.code,
                    body = body,
                    etag = response.header("ETag"),
                )
            }
        }

        /**
         * Any exception while parsing turns into null for the whole snapshot, not into a partial
         * list of alerts.
         */
        fun parseAlertsSnapshot(
            rawJson: String,
            fetchedAtEpochMs: Long,
            etag: String? = null,
            fromCache: Boolean = false,
        ): BomAlertsSnapshot? = runCatching {
            val json = JSONObject(rawJson)
            val generatedAt = json.optString("generatedAt", "")
            val alertsArray = json.optJSONArray("alerts") ?: JSONArray()
            // Alerts with the same compositeKey collapse into one. A later duplicate replaces the
            // value but keeps the list position of the first, because LinkedHashMap keeps the
            // original insertion order when a key is overwritten.
            val alerts = LinkedHashMap<String, BomCapAlert>()
            for (index in 0 until alertsArray.length()) {
                val entry = alertsArray.optJSONObject(index) ?: continue
                val geocodes = entry.optJSONObject("geocodes")
                val amocCodes = parseStringList(geocodes?.optJSONArray("amoc_area_codes"))
                // The top-level states array takes precedence. The iso_states geocode list is used
                // only when that array gives no non-blank entries.
                val states = parseStringList(entry.optJSONArray("states")).ifEmpty {
                    parseStringList(geocodes?.optJSONArray("iso_states"))
                }
                val polygons = mutableListOf<List<GeoPoint>>()
                val polygonsArray = entry.optJSONArray("polygons")
                if (polygonsArray != null) {
                    for (ringIndex in 0 until polygonsArray.length()) {
                        val ring = polygonsArray.optJSONArray(ringIndex) ?: continue
                        val points = mutableListOf<GeoPoint>()
                        for (pointIndex in 0 until ring.length()) {
                            // Each point is a [lat, lon] pair. Points that are too short or not
                            // finite are skipped one by one instead of dropping the whole ring.
                            val pt = ring.optJSONArray(pointIndex) ?: continue
                            if (pt.length() < 2) continue
                            val lat = pt.optDouble(0, Double.NaN)
                            val lon = pt.optDouble(1, Double.NaN)
                            if (lat.isFinite() && lon.isFinite()) {
                                points.add(GeoPoint(lat = lat, lon = lon))
                            }
                        }
                        // A ring needs at least three valid points to enclose an area. A ring of
                        // five entries where three are invalid is discarded.
                        if (points.size >= 3) polygons.add(points)
                    }
                }
                val circles = mutableListOf<GeoCircle>()
                val circlesArray = entry.optJSONArray("circles")
                if (circlesArray != null) {
                    for (circleIndex in 0 until circlesArray.length()) {
                        val circle = circlesArray.optJSONObject(circleIndex) ?: continue
                        val lat = circle.optDouble("lat", Double.NaN)
                        val lon = circle.optDouble("lon", Double.NaN)
                        val radiusKm = circle.optDouble("radius_km", Double.NaN)
                        // Circles need finite coordinates and a strictly positive radius, so a
                        // radius_km of 0 or a missing radius drops the circle.
                        if (lat.isFinite() && lon.isFinite() && radiusKm.isFinite() && radiusKm > 0) {
                            circles.add(GeoCircle(lat = lat, lon = lon, radiusKm = radiusKm))
                        }
                    }
                }
                val alert = BomCapAlert(
                    id = entry.optString("id", ""),
                    identifier = entry.optString("identifier", ""),
                    event = entry.optString("event", ""),
                    headline = entry.optString("headline", ""),
                    description = entry.optString("description", ""),
                    instruction = entry.optString("instruction", ""),
                    severity = entry.optString("severity", ""),
                    urgency = entry.optString("urgency", ""),
                    certainty = entry.optString("certainty", ""),
                    areaDesc = entry.optString("area_desc", ""),
                    states = states,
                    amocAreaCodes = amocCodes,
                    polygons = polygons,
                    circles = circles,
                    hazardType = entry.optString("hazard_type", ""),
                    geometrySource = AlertGeometrySource.fromWire(entry.optString("geometry_source", "")),
                    floodClass = entry.optString("flood_class", "").takeIf { !entry.isNull("flood_class") && it.isNotBlank() },
                    requiresRoadClosureCheck = entry.optBoolean("requires_road_closure_check", false),
                    sentUtc = entry.optString("sent", ""),
                    expiresUtc = entry.optString("expires", ""),
                )
                alerts[alert.compositeKey] = alert
            }
            BomAlertsSnapshot(
                generatedAtUtc = generatedAt,
                alerts = alerts.values.toList(),
                fetchedAtEpochMs = fetchedAtEpochMs,
                etag = etag,
                fromCache = fromCache,
            )
        }.getOrNull()

        /**
         * Like the alerts parser, any exception gives null for the whole snapshot.
         */
        fun parseObsSnapshot(
            rawJson: String,
            fetchedAtEpochMs: Long,
            etag: String? = null,
            fromCache: Boolean = false,
        ): BomObsSnapshot? = runCatching {
            val json = JSONObject(rawJson)
            val generatedAt = json.optString("generatedAt", "")
            val stationsArray = json.optJSONArray("stations") ?: JSONArray()
            val stations = ArrayList<BomAwsStationObs>(stationsArray.length())
            for (index in 0 until stationsArray.length()) {
                val entry = stationsArray.optJSONObject(index) ?: continue
                val lat = entry.optDouble("lat", Double.NaN)
                val lon = entry.optDouble("lon", Double.NaN)
                // A station without finite coordinates cannot be placed on the map, so it is
                // dropped entirely instead of being kept with NaN values.
                if (!lat.isFinite() || !lon.isFinite()) continue
                val obsTimeUtc = entry.optString("obs_time_utc", "")
                stations.add(
                    BomAwsStationObs(
                        bomId = entry.optString("bom_id", ""),
                        wmoId = entry.optNullableString("wmo_id"),
                        name = entry.optString("name", ""),
                        state = entry.optString("state", ""),
                        forecastDistrictId = entry.optNullableString("forecast_district_id"),
                        lat = lat,
                        lon = lon,
                        elevationM = entry.optNullableDouble("elevation_m"),
                        obsTimeUtc = obsTimeUtc,
                        obsTimeEpochMs = WeatherTimeParser.parseIsoUtcToEpochMs(obsTimeUtc),
                        windSpeedKmh = entry.optNullableDouble("wind_speed_kmh"),
                        windGustKmh = entry.optNullableDouble("wind_gust_kmh"),
                        windDirDeg = entry.optNullableDouble("wind_dir_deg"),
                        windDirCompass = entry.optNullableString("wind_dir_compass"),
                        maxGustKmh = entry.optNullableDouble("max_gust_kmh"),
                        tempC = entry.optNullableDouble("temp_c"),
                        humidityPct = entry.optNullableDouble("humidity_pct"),
                        rainSince9amMm = entry.optNullableDouble("rain_since_9am_mm"),
                        rain24hrMm = entry.optNullableDouble("rain_24hr_mm"),
                        visKm = entry.optNullableDouble("vis_km"),
                    ),
                )
            }
            BomObsSnapshot(
                generatedAtUtc = generatedAt,
                stations = stations,
                fetchedAtEpochMs = fetchedAtEpochMs,
                etag = etag,
                fromCache = fromCache,
            )
        }.getOrNull()

        /**
         * Parses both the tracked storm cells and the radar coverage sites from one payload. Any
         * exception gives null for the whole snapshot.
         */
        fun parseStormsSnapshot(
            rawJson: String,
            fetchedAtEpochMs: Long,
            etag: String? = null,
            fromCache: Boolean = false,
        ): BomStormsSnapshot? = runCatching {
            val json = JSONObject(rawJson)
            val generatedAt = json.optString("generatedAt", "")
            val stormsArray = json.optJSONArray("storms") ?: JSONArray()
            val storms = ArrayList<TrackedStormCell>(stormsArray.length())
            for (index in 0 until stormsArray.length()) {
                val entry = stormsArray.optJSONObject(index) ?: continue
                val centerLat = entry.optDouble("center_lat", Double.NaN)
                val centerLon = entry.optDouble("center_lon", Double.NaN)
                // Cells are kept only when their centre is finite. Their polygon may end up with
                // any number of points, including none, unlike alert rings, which need three.
                if (!centerLat.isFinite() || !centerLon.isFinite()) continue
                val polygonPoints = mutableListOf<GeoPoint>()
                val polygonArray = entry.optJSONArray("polygon")
                if (polygonArray != null) {
                    for (pointIndex in 0 until polygonArray.length()) {
                        val pt = polygonArray.optJSONArray(pointIndex) ?: continue
                        if (pt.length() < 2) continue
                        val lat = pt.optDouble(0, Double.NaN)
                        val lon = pt.optDouble(1, Double.NaN)
                        if (lat.isFinite() && lon.isFinite()) {
                            polygonPoints.add(GeoPoint(lat = lat, lon = lon))
                        }
                    }
                }
                val projections = mutableListOf<StormProjection>()
                val projectionsArray = entry.optJSONArray("projections")
                if (projectionsArray != null) {
                    for (projectionIndex in 0 until projectionsArray.length()) {
                        val projection = projectionsArray.optJSONObject(projectionIndex) ?: continue
                        val minutesAhead = projection.optInt("minutes_ahead", -1)
                        val projLat = projection.optDouble("center_lat", Double.NaN)
                        val projLon = projection.optDouble("center_lon", Double.NaN)
                        val projRadius = projection.optDouble("radius_km", Double.NaN)
                        // Only projections 1 to 45 minutes ahead are kept. A missing minutes_ahead
                        // reads as -1 and is skipped, and so is a 60-minute projection.
                        if (minutesAhead !in 1..45) continue
                        if (!projLat.isFinite() || !projLon.isFinite() || !projRadius.isFinite()) continue
                        projections.add(
                            StormProjection(
                                minutesAhead = minutesAhead,
                                centerLat = projLat,
                                centerLon = projLon,
                                radiusKm = projRadius,
                                confidence = projection.optString("confidence", ""),
                            ),
                        )
                    }
                }
                // Fields that are missing fall back to fixed values, for example a 5 km radius,
                // rank 1, tier "squall" and 3 frames tracked, so a sparse entry still yields a
                // cell.
                storms.add(
                    TrackedStormCell(
                        id = entry.optString("id", ""),
                        sourceProductId = entry.optString("source_product_id", ""),
                        stationName = entry.optString("station_name", ""),
                        state = entry.optString("state", ""),
                        rangeKm = entry.optDouble("range_km", 128.0),
                        centerLat = centerLat,
                        centerLon = centerLon,
                        polygon = polygonPoints,
                        approxRadiusKm = entry.optDouble("approx_radius_km", 5.0),
                        maxRank = entry.optInt("max_rank", 1),
                        tier = entry.optString("tier", "squall"),
                        speedKmh = entry.optDouble("speed_kmh", 0.0),
                        headingDeg = entry.optDouble("heading_deg", 0.0),
                        isQuasiStationary = entry.optBoolean("is_quasi_stationary", false),
                        framesTracked = entry.optInt("frames_tracked", 3),
                        firstSeenUtc = entry.optString("first_seen_utc", ""),
                        lastSeenUtc = entry.optString("last_seen_utc", ""),
                        projections = projections,
                    ),
                )
            }
            val coverageArray = json.optJSONArray("coverage_sites") ?: JSONArray()
            val coverageSites = ArrayList<RadarCoverageSite>(coverageArray.length())
            for (siteIndex in 0 until coverageArray.length()) {
                val site = coverageArray.optJSONObject(siteIndex) ?: continue
                val siteLat = site.optDouble("lat", Double.NaN)
                val siteLon = site.optDouble("lon", Double.NaN)
                if (!siteLat.isFinite() || !siteLon.isFinite()) continue
                // An absent or null radius becomes 200. A non-finite or non-positive value is also
                // replaced by 200 when the site is built below.
                val radiusKmRaw = if (!site.has("radius_km") || site.isNull("radius_km")) {
                    200.0
                } else {
                    site.optDouble("radius_km", 200.0)
                }
                val boundsJson = site.optJSONObject("frame_bounds")
                val frameBounds = boundsJson?.let {
                    val nw = parseLatLonPair(it.optJSONArray("nw"))
                    val ne = parseLatLonPair(it.optJSONArray("ne"))
                    val se = parseLatLonPair(it.optJSONArray("se"))
                    val sw = parseLatLonPair(it.optJSONArray("sw"))
                    // Bounds are kept only when all four corners parse. Three valid corners give
                    // null bounds, not a partial box.
                    if (nw != null && ne != null && se != null && sw != null) {
                        RadarFrameBounds(nw = nw, ne = ne, se = se, sw = sw)
                    } else {
                        null
                    }
                }
                val frames = mutableListOf<RadarFrameMeta>()
                val framesArray = site.optJSONArray("frames")
                if (framesArray != null) {
                    for (frameIndex in 0 until framesArray.length()) {
                        val frame = framesArray.optJSONObject(frameIndex) ?: continue
                        // The timestamp string is what fetchRadarFrameBytes later takes to request
                        // and cache a frame, so frames without one are skipped.
                        val timestamp = frame.optString("timestamp", "").trim()
                        val obsTime = frame.optString("obs_time_utc", "").trim()
                        if (timestamp.isBlank()) continue
                        frames.add(
                            RadarFrameMeta(
                                timestamp = timestamp,
                                obsTimeUtc = obsTime,
                                obsTimeEpochMs = WeatherTimeParser.parseIsoUtcToEpochMs(obsTime),
                            ),
                        )
                    }
                }
                coverageSites.add(
                    RadarCoverageSite(
                        productId = site.optString("product_id", ""),
                        name = site.optString("name", ""),
                        state = site.optString("state", ""),
                        lat = siteLat,
                        lon = siteLon,
                        rangeKm = site.optDouble("range_km", 256.0),
                        radiusKm = radiusKmRaw.takeIf { it.isFinite() && it > 0.0 } ?: 200.0,
                        frameBounds = frameBounds,
                        frames = frames,
                        latestFrameUtc = site.optNullableString("latest_frame_utc"),
                        status = RadarSiteStatus.fromWire(site.optString("status", "OFFLINE")),
                    ),
                )
            }
            BomStormsSnapshot(
                generatedAtUtc = generatedAt,
                storms = storms,
                coverageSites = coverageSites,
                fetchedAtEpochMs = fetchedAtEpochMs,
                etag = etag,
                fromCache = fromCache,
            )
        }.getOrNull()

        /**
         * Returns an empty list instead of null on any exception, so fetchRouteWindForecasts can
         * test the result with isNotEmpty alone.
         */
        fun parseOpenMeteoBatch(
            rawJson: String,
            requestedPoints: List<GeoPoint>,
            fetchedAtEpochMs: Long,
        ): List<RouteWindForecastSeries> = runCatching {
            val trimmed = rawJson.trim()
            // A request for several locations returns a JSON array with one object per location,
            // and a request for a single location returns a bare object. Both are turned into one
            // list of roots. Array entries that are not objects are dropped, which moves the
            // indexes of the entries after them.
            val seriesRoots = when {
                trimmed.startsWith("[") -> {
                    val array = JSONArray(trimmed)
                    buildList(array.length()) {
                        for (index in 0 until array.length()) {
                            array.optJSONObject(index)?.let(::add)
                        }
                    }
                }
                trimmed.startsWith("{") -> listOf(JSONObject(trimmed))
                else -> emptyList()
            }
            // The index is the position among the kept roots. It is matched to requestedPoints
            // only to fill in coordinates the response leaves out.
            seriesRoots.mapIndexedNotNull { index, root ->
                val hourly = root.optJSONObject("hourly") ?: return@mapIndexedNotNull null
                // Time, speed and direction arrays are required and a root without any of them is
                // skipped. Gust and weather code arrays are optional.
                val times = hourly.optJSONArray("time") ?: return@mapIndexedNotNull null
                val speeds = hourly.optJSONArray("wind_speed_10m") ?: return@mapIndexedNotNull null
                val gusts = hourly.optJSONArray("wind_gusts_10m")
                val dirs = hourly.optJSONArray("wind_direction_10m") ?: return@mapIndexedNotNull null
                val codes = hourly.optJSONArray("weather_code")
                val readings = ArrayList<HourlyWindReading>(times.length())
                for (timeIndex in 0 until times.length()) {
                    val timeEpoch = WeatherTimeParser.parseIsoUtcToEpochMs(times.optString(timeIndex, ""))
                    val speed = speeds.optDouble(timeIndex, Double.NaN)
                    val dir = dirs.optDouble(timeIndex, Double.NaN)
                    // An hour is dropped when its time parses to zero or less, or when its speed
                    // or direction is not finite. A missing gust only leaves the gust null.
                    if (timeEpoch <= 0L || !speed.isFinite() || !dir.isFinite()) continue
                    val gust = gusts?.takeUnless { it.isNull(timeIndex) }?.optDouble(timeIndex, Double.NaN)
                        ?.takeIf { it.isFinite() }
                    val code = codes?.takeUnless { it.isNull(timeIndex) }?.optInt(timeIndex)
                    readings.add(
                        HourlyWindReading(
                            timeEpochMs = timeEpoch,
                            windSpeedKmh = speed.coerceAtLeast(0.0),
                            windGustKmh = gust?.coerceAtLeast(0.0),
                            windDirectionDeg = (dir % 360.0 + 360.0) % 360.0,
                            weatherCode = code,
                        ),
                    )
                }
                val point = requestedPoints.getOrNull(index)
                val lat = root.optDouble("latitude", point?.lat ?: Double.NaN)
                val lon = root.optDouble("longitude", point?.lon ?: Double.NaN)
                // A root that ends up with no finite coordinates, even after the fallback, or with
                // no valid hours is left out of the result.
                if (!lat.isFinite() || !lon.isFinite() || readings.isEmpty()) return@mapIndexedNotNull null
                RouteWindForecastSeries(
                    lat = lat,
                    lon = lon,
                    hourly = readings,
                    fetchedAtEpochMs = fetchedAtEpochMs,
                )
            }
        }.getOrElse { emptyList() }

        /**
         * Keeps the first point, every point at which the distance walked since the last kept
         * point reaches spacingKm, and the last point. The list is then thinned evenly down to
         * maxPoints.
         */
        internal fun sampleRouteWaypoints(
            points: List<GeoPoint>,
            spacingKm: Double,
            maxPoints: Int,
        ): List<GeoPoint> {
            // A list of zero or one point is returned as it is, with no copy made.
            if (points.size <= 1) return points
            val sampled = ArrayList<GeoPoint>()
            sampled.add(points.first())
            var distanceSinceSampleKm = 0.0
            for (index in 1 until points.size) {
                val prev = points[index - 1]
                val curr = points[index]
                distanceSinceSampleKm += haversineKm(prev.lat, prev.lon, curr.lat, curr.lon)
                // The counter resets to zero instead of carrying the overshoot. With points 20 km
                // apart and 50 km spacing, the sums are 20, 40 and then 60, so every third point
                // is kept.
                if (distanceSinceSampleKm >= spacingKm) {
                    sampled.add(curr)
                    distanceSinceSampleKm = 0.0
                }
            }
            // Compares with data-class equality, so a last point equal to the last kept point is
            // not added twice.
            if (sampled.last() != points.last()) sampled.add(points.last())
            if (sampled.size <= maxPoints) return sampled
            // The stride spreads maxPoints indexes from the first to the last sample. With 49
            // samples and a maximum of 25, the stride is 48 / 24 = 2.0, which picks indexes 0, 2,
            // 4 and so on up to 48. This expects maxPoints to be at least 2.
            val stride = (sampled.size - 1).toDouble() / (maxPoints - 1).toDouble()
            return (0 until maxPoints).map { outIndex ->
                sampled[(outIndex * stride).toInt().coerceIn(0, sampled.lastIndex)]
            }
        }

        /**
         * Reads a [lat, lon] pair in that order and gives null when the array is too short or
         * either value is not finite.
         */
        private fun parseLatLonPair(arr: JSONArray?): GeoPoint? {
            if (arr == null || arr.length() < 2) return null
            val lat = arr.optDouble(0, Double.NaN)
            val lon = arr.optDouble(1, Double.NaN)
            return if (lat.isFinite() && lon.isFinite()) GeoPoint(lat = lat, lon = lon) else null
        }

        /**
         * Entries are trimmed and blank ones are dropped. A null array gives an empty list, which
         * is what lets the states fallback in the alerts parser take over.
         */
        private fun parseStringList(arr: JSONArray?): List<String> {
            if (arr == null) return emptyList()
            val out = ArrayList<String>(arr.length())
            for (idx in 0 until arr.length()) {
                val value = arr.optString(idx, "").trim()
                if (value.isNotEmpty()) out.add(value)
            }
            return out
        }

        /**
         * isNull is true for a missing key and for a JSON null. Checking it first keeps org.json's
         * "null" text out of the result, and a blank string also becomes null.
         */
        private fun JSONObject.optNullableString(key: String): String? {
            if (isNull(key)) return null
            return optString(key, "").trim().takeIf { it.isNotEmpty() }
        }

        /**
         * Values that are missing, null, non-numeric or not finite all come back as null instead
         * of NaN.
         */
        private fun JSONObject.optNullableDouble(key: String): Double? {
            if (isNull(key)) return null
            val value = optDouble(key, Double.NaN)
            return if (value.isFinite()) value else null
        }

        /**
         * Great-circle distance on a sphere with a mean Earth radius of 6371 km. One degree of
         * latitude gives about 6371 × π / 180 ≈ 111.2 km.
         */
        private fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val r = 6371.0
            val phi1 = Math.toRadians(lat1)
            val phi2 = Math.toRadians(lat2)
            val dPhi = Math.toRadians(lat2 - lat1)
            val dLam = Math.toRadians(lon2 - lon1)
            // The value is clamped at 0, and sqrt(a) at 1 on the next line, so floating-point
            // rounding on nearly equal or nearly opposite points cannot push asin outside its
            // domain and return NaN.
            val a = (sin(dPhi / 2) * sin(dPhi / 2) +
                cos(phi1) * cos(phi2) * sin(dLam / 2) * sin(dLam / 2))
                .coerceAtLeast(0.0)
            val c = 2 * asin(minOf(1.0, sqrt(a)))
            return r * c
        }
    }
}
