/*
 * Checks a straight line between two coordinates for hazardous terrain or water features, and
 * fetches walking routes, using the public OSRM router, the Open-Meteo elevation API and the
 * Overpass API over OpenStreetMap data. checkDirectLineOnline runs the elevation-profile check
 * first and queries mapped obstacles only when the profile raises no warning, returning the first
 * warning found. checkFollowedMappedRoads compares a recorded trail length with the routed driving
 * distance. fetchFootpathRoute parses a walking route into path points and turn steps worded by
 * formatOsrmFootInstruction. Every request blocks on one shared client on the IO dispatcher, and
 * failures collapse to null or false instead of propagating.
 */
package studio.calvaro.hitchnav.tools.tracer

import java.net.URLEncoder
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import studio.calvaro.hitchnav.core.data.HitchHttpClient

object TracerTerrainChecker {
    /**
     * Built on first use and shared by every request below, so the two timeouts passed to
     * withTimeouts apply to all four services.
     */
    private val client by lazy {
        HitchHttpClient.withTimeouts(5_000L, 6_000L)
    }

    /**
     * Returns null when the points are under 30 m apart, when neither check warns, or when both
     * lookups throw. Results whose hasWarning is false are dropped, so a non-null return always
     * carries a warning.
     */
    suspend fun checkDirectLineOnline(
        mode: TracerTravelMode,
        fromLat: Double,
        fromLon: Double,
        toLat: Double,
        toLon: Double
    ): DirectSafetyCheckResult? = withContext(Dispatchers.IO) {
        val distance = TracerGeometry.haversineMeters(fromLat, fromLon, toLat, toLon)
        if (distance < 30.0) return@withContext null

        // Elevation profile first, then mapped obstacles; a failing lookup counts as no warning.
        runCatching { checkElevationProfile(
            mode = mode,
            fromLat = fromLat,
            fromLon = fromLon,
            toLat = toLat,
            toLon = toLon,
            distM = distance
        ) }.getOrNull()?.let { if (it.hasWarning) return@withContext it }
        // Reached only when the elevation check threw, returned null or reported no hazard.
        runCatching { checkOverpassObstacles(
            mode = mode,
            fromLat = fromLat,
            fromLon = fromLon,
            toLat = toLat,
            toLon = toLon
        ) }.getOrNull()?.let { if (it.hasWarning) return@withContext it }

        null
    }

    /**
     * Returns true when the routed driving distance divided by the trail length lies in
     * 0.72..1.30. For example, a 1,000 m trail against a 900 m route gives 0.9 and true, while a
     * 2,000 m trail gives 0.45 and false. Trails under 150 m, HTTP errors, empty routes and any
     * exception give false.
     */
    suspend fun checkFollowedMappedRoads(
        fromLat: Double,
        fromLon: Double,
        toLat: Double,
        toLon: Double,
        recordedTrailMeters: Double
    ): Boolean = withContext(Dispatchers.IO) {
        if (recordedTrailMeters < 150.0) return@withContext false
        runCatching {
            // OSRM takes longitude before latitude in each pair. Locale.US keeps a dot as the
            // decimal separator whatever the device locale.
            val url = String.format(
                Locale.US,
                "https://router.project-osrm.org/route/v1/driving/%.5f,%.5f;%.5f,%.5f?overview=false",
                fromLon,
                fromLat,
                toLon,
                toLat
            )
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "HitchNav-Android/2.0 (+https://app-site.example)")
                .get()
                .build()
            // use closes the response on every exit, including the early false returns.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use false
                val root = JSONObject(response.body?.string().orEmpty())
                val routes = root.optJSONArray("routes") ?: return@use false
                if (routes.length() == 0) return@use false
                // The -1.0 default makes a missing distance fail the positivity check below.
                val directDistance = routes.getJSONObject(0).optDouble("distance", -1.0)
                if (directDistance <= 0.0) return@use false
                // The trail followed roads if its length is close to the routed road distance.
                val ratio = directDistance / recordedTrailMeters
                ratio in 0.72..1.30
            }
        }.getOrDefault(false)
    }

    private fun checkElevationProfile(
        mode: TracerTravelMode,
        fromLat: Double,
        fromLon: Double,
        toLat: Double,
        toLon: Double,
        distM: Double
    ): DirectSafetyCheckResult? {
        // Ten evenly spaced samples include both endpoints, because t runs 0, 1/9, …, 1. On a 900
        // m line the samples therefore lie 100 m apart.
        val samples = 10
        val lats = (0 until samples).map { index ->
            val t = index / (samples - 1).toDouble()
            fromLat + (toLat - fromLat) * t
        }
        val lons = (0 until samples).map { index ->
            val t = index / (samples - 1).toDouble()
            fromLon + (toLon - fromLon) * t
        }
        // Latitudes and longitudes go as two parallel comma-separated lists matched by position.
        val url = "https://api.open-meteo.com/v1/elevation?latitude=" +
            lats.joinToString(",") { String.format(Locale.US, "%.5f", it) } +
            "&longitude=" +
            lons.joinToString(",") { String.format(Locale.US, "%.5f", it) }
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "HitchNav-Android/2.0 (+https://app-site.example)")
            .get()
            .build()

        // Because use is inline, the return null inside it leaves checkElevationProfile itself,
        // and the response is still closed. Missing or non-finite entries are dropped, which can
        // leave fewer than ten values.
        val elevations = client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val root = JSONObject(response.body?.string().orEmpty())
            val array = root.optJSONArray("elevation") ?: return null
            (0 until array.length()).map { array.optDouble(it, Double.NaN) }.filter { it.isFinite() }
        }
        // Three values are the least that still leave an interior sample for the boat check.
        if (elevations.size < 3) return null

        // The boat check ignores slopes and compares only the interior samples with the lower
        // endpoint. For example, endpoints at 0 m and 1 m with an interior peak of 4 m give a
        // baseline of 0 and a rise of 4, which is at least 2.5, so it warns with "+4 m".
        if (mode == TracerTravelMode.BOAT) {
            // Any interior sample rising above the lower endpoint suggests land between the points.
            val edgeBaseline = min(elevations.first(), elevations.last())
            // subList(1, lastIndex) excludes both endpoints.
            val maxElevation = elevations.subList(1, elevations.lastIndex).maxOrNull() ?: edgeBaseline
            val riseAboveBaseline = maxElevation - edgeBaseline
            if (riseAboveBaseline >= 2.5) {
                return DirectSafetyCheckResult(
                    hasWarning = true,
                    summary = "Land or island detected on the direct line (+${riseAboveBaseline.toInt()} m) — follow your wake trail to stay on water.",
                    source = "online_dem_boat"
                )
            }
            return null
        }

        // Sample spacing is the line length split over the usable gaps, floored at 10 m. For
        // example, a 1,000 m line with ten values gives about 111 m, so a 25° slope would need a
        // step of about 52 m and the 16 m drop limit triggers first. On a 300 m line the spacing
        // is about 33 m, and a 16 m step already reaches about 25.6°.
        val stepMeters = (distM / (elevations.size - 1)).coerceAtLeast(10.0)
        var maxDrop = 0.0
        var maxSlopeDeg = 0.0
        // Only neighbouring samples are compared, so a change spread evenly over many samples
        // never counts as one drop.
        for (index in 0 until elevations.lastIndex) {
            val delta = elevations[index + 1] - elevations[index]
            val drop = abs(delta)
            if (drop > maxDrop) maxDrop = drop
            val slopeDeg = Math.toDegrees(atan2(drop, stepMeters))
            if (slopeDeg > maxSlopeDeg) maxSlopeDeg = slopeDeg
        }
        val hazardous = maxDrop >= 16.0 || maxSlopeDeg >= 25.0
        if (!hazardous) return null

        return DirectSafetyCheckResult(
            hasWarning = true,
            summary = "Steep drop or ravine detected on the direct line (~${maxDrop.toInt()} m change) — Follow Breadcrumbs instead.",
            source = "online_dem_terrain"
        )
    }

    private fun checkOverpassObstacles(
        mode: TracerTravelMode,
        fromLat: Double,
        fromLon: Double,
        toLat: Double,
        toLon: Double
    ): DirectSafetyCheckResult? {
        // The padding of 0.0005 degrees on every side keeps the box from collapsing when the line
        // runs due north-south or east-west. Overpass expects the box as south,west,north,east.
        val south = min(fromLat, toLat) - 0.0005
        val north = max(fromLat, toLat) + 0.0005
        val west = min(fromLon, toLon) - 0.0005
        val east = max(fromLon, toLon) + 0.0005
        val bbox = String.format(Locale.US, "%.5f,%.5f,%.5f,%.5f", south, west, north, east)
        // "out ids 1" returns at most one element id, since the code only asks whether anything
        // matched. "timeout:5" caps the server-side run at 5 seconds.
        val query = if (mode == TracerTravelMode.BOAT) {
            "[out:json][timeout:5];(way[\"natural\"~\"coastline|peninsula\"]($bbox);way[\"place\"=\"island\"]($bbox);way[\"waterway\"=\"dam\"]($bbox););out ids 1;"
        } else {
            "[out:json][timeout:5];(way[\"waterway\"~\"river|stream|canal\"]($bbox);way[\"natural\"~\"water|cliff|gorge\"]($bbox););out ids 1;"
        }
        // The query holds quotes, brackets, pipes and semicolons, so it must be URL-encoded.
        val url = "https://overpass-api.de/api/interpreter?data=" + URLEncoder.encode(query, "UTF-8")
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "HitchNav-Android/2.0 (+https://app-site.example)")
            .get()
            .build()

        // Any element inside the padded rectangle counts as found, whether or not it touches the
        // line itself. A missing or empty elements array counts as not found.
        val found = client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val root = JSONObject(response.body?.string().orEmpty())
            val elements = root.optJSONArray("elements")
            elements != null && elements.length() > 0
        }
        if (!found) return null

        // The warning wording and source follow the same mode that chose the query.
        return if (mode == TracerTravelMode.BOAT) {
            DirectSafetyCheckResult(
                hasWarning = true,
                summary = "Shoreline, island, or dam wall mapped along the direct line — follow your wake trail to stay on water.",
                source = "online_osm_boat"
            )
        } else {
            DirectSafetyCheckResult(
                hasWarning = true,
                summary = "River, waterbody, or cliff mapped near the direct line — Follow Breadcrumbs instead.",
                source = "online_osm_terrain"
            )
        }
    }

    /**
     * Only point pairs between 25 m and 25 km apart are routed. Any HTTP error, parse failure or
     * rejected route gives null.
     */
    suspend fun fetchFootpathRoute(
        fromLat: Double,
        fromLon: Double,
        toLat: Double,
        toLon: Double
    ): FootpathRouteResult? = withContext(Dispatchers.IO) {
        val distance = TracerGeometry.haversineMeters(fromLat, fromLon, toLat, toLon)
        if (distance < 25.0 || distance > 25_000.0) return@withContext null

        runCatching {
            val url = String.format(
                Locale.US,
                "https://router.project-osrm.org/route/v1/foot/%.5f,%.5f;%.5f,%.5f?overview=full&geometries=geojson&steps=true",
                fromLon,
                fromLat,
                toLon,
                toLat
            )
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "HitchNav-Android/2.0 (+https://app-site.example)")
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val root = JSONObject(response.body?.string().orEmpty())
                val routes = root.optJSONArray("routes") ?: return@use null
                if (routes.length() == 0) return@use null
                val routeJson = routes.getJSONObject(0)
                val routeDistance = routeJson.optDouble("distance", 0.0)
                if (routeDistance <= 0.0) return@use null

                // Reject routes whose snapped endpoints are too far from the requested ones.
                val waypoints = root.optJSONArray("waypoints")
                if (waypoints != null && waypoints.length() >= 2) {
                    val startSnap = waypoints.getJSONObject(0).optJSONArray("location")
                    val endSnap = waypoints.getJSONObject(1).optJSONArray("location")
                    if (startSnap != null && endSnap != null) {
                        val startDrift = TracerGeometry.haversineMeters(
                            fromLat,
                            fromLon,
                            startSnap.getDouble(1),
                            startSnap.getDouble(0)
                        )
                        val endDrift = TracerGeometry.haversineMeters(
                            toLat,
                            toLon,
                            endSnap.getDouble(1),
                            endSnap.getDouble(0)
                        )
                        if (startDrift > 150.0 || endDrift > 150.0) return@use null
                    }
                }

                // The GeoJSON coordinates are also [lon, lat], so index 1 becomes lat. A geometry
                // with fewer than two points is rejected.
                val geometry = routeJson.optJSONObject("geometry") ?: return@use null
                val coords = geometry.optJSONArray("coordinates") ?: return@use null
                val pathPoints = ArrayList<TracerPoint>(coords.length())
                for (index in 0 until coords.length()) {
                    val pair = coords.getJSONArray(index)
                    pathPoints.add(TracerPoint(lat = pair.getDouble(1), lon = pair.getDouble(0)))
                }
                if (pathPoints.size < 2) return@use null

                // Only the first leg is read, which is the only leg when a route has two
                // waypoints. Steps without a maneuver or location are skipped, and a missing legs
                // or steps array leaves the step list empty.
                val turnSteps = ArrayList<FootpathStep>()
                val legs = routeJson.optJSONArray("legs")
                if (legs != null && legs.length() > 0) {
                    val steps = legs.getJSONObject(0).optJSONArray("steps")
                    if (steps != null) {
                        for (stepIndex in 0 until steps.length()) {
                            val step = steps.getJSONObject(stepIndex)
                            val maneuver = step.optJSONObject("maneuver") ?: continue
                            val location = maneuver.optJSONArray("location") ?: continue
                            val maneuverType = maneuver.optString("type", "")
                            val modifier = maneuver.optString("modifier", "")
                            val streetName = step.optString("name", "").trim()
                            val stepDistance = step.optDouble("distance", 0.0)
                            val instruction = formatOsrmFootInstruction(maneuverType, modifier, streetName)
                            turnSteps.add(
                                FootpathStep(
                                    instruction = instruction,
                                    lat = location.getDouble(1),
                                    lon = location.getDouble(0),
                                    distanceMeters = stepDistance
                                )
                            )
                        }
                    }
                }

                FootpathRouteResult(
                    points = pathPoints,
                    steps = turnSteps,
                    totalDistanceMeters = routeDistance
                )
            }
        }.getOrNull()
    }

    /**
     * Turns OSRM maneuver type and modifier into short English text, matching both without regard
     * to case. For example, ("turn", "Slight Left", "High Street") gives "Keep left onto High
     * Street", and "depart" with a blank street gives just "Head". Unknown types and modifiers
     * fall back to "Continue", plus " along" and the street name when one is given.
     */
    internal fun formatOsrmFootInstruction(type: String, modifier: String, streetName: String): String {
        val hasStreet = streetName.isNotBlank()
        val onto = if (hasStreet) " onto $streetName" else ""
        val along = if (hasStreet) " along $streetName" else ""
        val normalizedModifier = modifier.lowercase()
        return when (type.lowercase()) {
            "depart" -> "Head$along"
            "arrive" -> "Arrive at your spot"
            "turn", "new name", "fork", "end of road" -> when (normalizedModifier) {
                "left" -> "Turn left$onto"
                "right" -> "Turn right$onto"
                "slight left" -> "Keep left$onto"
                "slight right" -> "Keep right$onto"
                "sharp left" -> "Sharp left$onto"
                "sharp right" -> "Sharp right$onto"
                "uturn" -> "Turn around$onto"
                else -> "Continue$along"
            }
            "roundabout", "rotary" -> "Cross roundabout$onto"
            else -> "Continue$along"
        }
    }
}
