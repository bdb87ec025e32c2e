/*
 * Plans driving routes for a vehicle rig against the public OSRM routing service, and builds a
 * straight-line route locally when no online result comes back. calculateRouteOptions calls
 * fetchOsrmCandidates, which tries up to two query URLs in turn. Each reply is parsed by
 * executeAndParseOsrm into CalculatedRoute values with turn steps, speed-limit samples and a
 * RigRouteConstraintEvaluator assessment. The candidates are then ranked and relabelled.
 * probeRoadContext is a separate entry point for free driving: it routes a short 600 m hop from a
 * position to infer the posted speed limit and the road's initial bearing.
 */
package studio.calvaro.hitchnav.tools.nav

import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

import studio.calvaro.hitchnav.core.data.RigProfile
import studio.calvaro.hitchnav.core.guardian.GuardianDeadlineCalculator

/**
 * The client is shared by every request; the 12-second connect and read timeouts limit how long a
 * route or probe call blocks before it fails and falls back.
 */
class NavRouteEngine(
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build(),
) {
    /**
     * Returns the top-ranked option. The list from calculateRouteOptions always holds at least one
     * route, because the offline fallback fills it when nothing comes back online, so first() does
     * not throw.
     */
    suspend fun calculateRoute(
        waypoints: List<NavWaypoint>,
        rigProfile: RigProfile,
        avoidUnsealed: Boolean = true,
        avoidTolls: Boolean = false,
        avoidFerries: Boolean = false,
    ): CalculatedRoute = calculateRouteOptions(waypoints, rigProfile, avoidUnsealed, avoidTolls, avoidFerries).first()

    /**
     * Runs on Dispatchers.Default and returns routes ranked best first, each renamed with a
     * display label.
     */
    suspend fun calculateRouteOptions(
        waypoints: List<NavWaypoint>,
        rigProfile: RigProfile,
        avoidUnsealed: Boolean = true,
        avoidTolls: Boolean = false,
        avoidFerries: Boolean = false,
    ): List<CalculatedRoute> = withContext(Dispatchers.Default) {
        // check throws IllegalStateException, not IllegalArgumentException, when fewer than two
        // waypoints are given.
        check(waypoints.size >= 2) { "At least origin and destination are required." }

        // Any exception and an empty result are treated alike; both become null, which selects the
        // offline route.
        val candidates = runCatching {
            fetchOsrmCandidates(waypoints, rigProfile, avoidUnsealed, avoidTolls, avoidFerries)
        }.getOrDefault(emptyList()).takeIf { it.isNotEmpty() }

        if (candidates == null) {
            listOf(buildOfflineFallbackRoute(waypoints, rigProfile, avoidUnsealed))
        } else {
            // Ranking keys, in order: safe routes before unsafe ones (descending on the Boolean
            // puts true first), then fewer clearance breaches. Next come ferry and toll penalties,
            // applied only when the matching avoid flag is set, then unsealed kilometres when
            // avoidUnsealed is set. Duration and distance break any remaining ties.
            val sorted = candidates
                .sortedWith(
                    compareByDescending<CalculatedRoute> { it.assessment.isSafe }
                        .thenBy { it.assessment.clearanceBreaches.size }
                        .thenBy { if (avoidFerries && hasFerryStep(it)) 1 else 0 }
                        .thenBy { if (avoidTolls && hasTollStep(it)) 1 else 0 }
                        .thenBy { if (avoidUnsealed) it.assessment.unsealedDistanceKm else 0.0 }
                        .thenBy { it.estimatedDurationMinutes }
                        .thenBy { it.totalDistanceKm },
                )
            // This is the minimum duration across all candidates, whatever their rank, so the
            // labels compare each route with the quickest one overall.
            val fastest = sorted.minOf { it.estimatedDurationMinutes }
            // Example: if the top-ranked route takes 140 min but another takes 120 min, the top
            // one is labelled "Safest". A 130-min route at index 2 becomes "Route 3", and any
            // route at exactly 120 min is labelled "Fastest".
            sorted.mapIndexed { index, route ->
                val label = when {
                    index == 0 && route.estimatedDurationMinutes > fastest -> "Safest"
                    index == 0 -> "Fastest"
                    route.estimatedDurationMinutes > fastest -> "Route ${index + 1}"
                    else -> "Fastest"
                }
                route.copy(label = label)
            }
        }
    }

    /**
     * The first URL asks for per-segment speed annotations. The second omits them, so a server
     * that rejects the annotated query can still return routes. The first non-empty parse wins.
     */
    private fun fetchOsrmCandidates(
        waypoints: List<NavWaypoint>,
        rigProfile: RigProfile,
        avoidUnsealed: Boolean,
        avoidTolls: Boolean = false,
        avoidFerries: Boolean = false,
    ): List<CalculatedRoute> {
        // OSRM expects longitude before latitude, and Locale.US keeps the decimal separator a dot
        // whatever the device locale is.
        val coords = waypoints.joinToString(";") {
            String.format(Locale.US, "%.5f,%.5f", it.longitude, it.latitude)
        }
        // Alternatives are requested only for a plain origin-to-destination trip; with
        // intermediate waypoints, a single route is asked for.
        val alternatives = if (waypoints.size == 2) "3" else "false"
        val useAlternatives = if (waypoints.size == 2) "true" else "false"
        val excludes = buildList {
            if (avoidTolls) add("toll")
            if (avoidFerries) add("ferry")
        }
        // With both avoid flags set, this becomes "&exclude=toll,ferry"; with neither set, no
        // parameter is added.
        val excludeQuery = if (excludes.isEmpty()) "" else "&exclude=${excludes.joinToString(",")}"
        val urls = listOf(
            "https://router.project-osrm.org/route/v1/driving/$coords?alternatives=$alternatives&overview=full&geometries=geojson&steps=true&annotations=speed$excludeQuery",
            "https://router.project-osrm.org/route/v1/driving/$coords?alternatives=$useAlternatives&overview=full&geometries=geojson&steps=true$excludeQuery",
        )

        // A failure on one URL, such as a timeout or malformed JSON, is swallowed so the next URL
        // is still tried.
        for (url in urls) {
            val parsed = runCatching {
                executeAndParseOsrm(url, waypoints, rigProfile, avoidUnsealed)
            }.getOrDefault(emptyList())
            if (parsed.isNotEmpty()) return parsed
        }
        return emptyList()
    }

    /**
     * Makes a blocking HTTP GET and turns each usable route in the reply into a CalculatedRoute.
     * An unsuccessful status, a blank body, a code other than "Ok" or a missing routes array each
     * yield an empty list rather than an exception.
     */
    private fun executeAndParseOsrm(
        url: String,
        waypoints: List<NavWaypoint>,
        rigProfile: RigProfile,
        avoidUnsealed: Boolean,
    ): List<CalculatedRoute> {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", USER_AGENT)
            .get()
            .build()

        // use closes the response on every path, including the early returns.
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return emptyList()
            // The return inside ifBlank exits the whole function, so a blank body never reaches
            // the JSONObject parser.
            val json = JSONObject(response.body?.string().orEmpty().ifBlank { return emptyList() })
            if (json.optString("code") != "Ok") return emptyList()
            val routesJson = json.optJSONArray("routes") ?: return emptyList()
            val result = mutableListOf<CalculatedRoute>()

            // Malformed route entries are skipped without stopping the loop, so one bad
            // alternative does not discard the rest.
            for (routeIndex in 0 until routesJson.length()) {
                val routeObj = routesJson.optJSONObject(routeIndex) ?: continue
                val geometry = routeObj.optJSONObject("geometry") ?: continue
                val coordinates = geometry.optJSONArray("coordinates") ?: continue

                // GeoJSON points are [longitude, latitude]; they are stored here as (latitude,
                // longitude) pairs, the order that every other part of this class uses.
                val points = buildList(coordinates.length()) {
                    for (pointIndex in 0 until coordinates.length()) {
                        val point = coordinates.optJSONArray(pointIndex) ?: continue
                        if (point.length() < 2) continue
                        add(point.getDouble(1) to point.getDouble(0))
                    }
                }
                // A route needs at least two points to form a line; anything shorter is dropped.
                if (points.size < 2) continue

                val steps = mutableListOf<TurnStep>()
                val speedLimits = mutableListOf<Int?>()
                var estimatedUnsealedKm = 0.0
                val legs = routeObj.optJSONArray("legs")
                if (legs != null) {
                    // The counter is shared across legs, so step indices run 0, 1, 2… over the
                    // whole route instead of restarting at each waypoint.
                    var stepCounter = 0
                    for (legIndex in 0 until legs.length()) {
                        val legObj = legs.optJSONObject(legIndex) ?: continue
                        val annotation = legObj.optJSONObject("annotation")
                        // Speed samples from every leg go into one list, one entry per segment.
                        // Entries for unusable speeds stay in the list as null.
                        val speedArray = annotation?.optJSONArray("speed")
                        if (speedArray != null) {
                            for (si in 0 until speedArray.length()) {
                                val mps = speedArray.optDouble(si, Double.NaN)
                                speedLimits.add(inferAustralianSpeedLimitFromOsrmMps(mps))
                            }
                        }
                        // A leg without steps still adds its speed samples, because the annotation
                        // is read before this point.
                        val legSteps = legObj.optJSONArray("steps") ?: continue
                        for (i in 0 until legSteps.length()) {
                            val stepObj = legSteps.optJSONObject(i) ?: continue
                            val maneuver = stepObj.optJSONObject("maneuver") ?: JSONObject()
                            val point = maneuver.optJSONArray("location")
                            val stepLat: Double
                            val stepLng: Double
                            if (point != null && point.length() >= 2) {
                                stepLat = point.getDouble(1)
                                stepLng = point.getDouble(0)
                            } else {
                                // When a maneuver has no location, the step is pinned to the
                                // route's first point; the size check above guarantees that point
                                // exists.
                                stepLat = points.first().first
                                stepLng = points.first().second
                            }

                            val roadName = stepObj.optString("name").orEmpty()
                            val maneuverType = maneuver.optString("type", "continue")
                            val modifier = maneuver.optString("modifier", "straight")
                            val distanceMeters = stepObj.optDouble("distance", 0.0)
                            val durationSeconds = stepObj.optDouble("duration", 0.0)
                            // Unsealed distance is only a guess from keywords in the road name; a
                            // step with an unnamed road never counts.
                            if (looksUnsealedRoadName(roadName)) {
                                estimatedUnsealedKm += distanceMeters / 1000.0
                            }

                            steps.add(
                                TurnStep(
                                    index = stepCounter++,
                                    instruction = formatOsrmInstruction(maneuverType, modifier, roadName),
                                    roadName = roadName,
                                    maneuverType = maneuverType,
                                    modifier = modifier,
                                    lat = stepLat,
                                    lon = stepLng,
                                    distanceMeters = distanceMeters,
                                    durationSeconds = durationSeconds,
                                )
                            )
                        }
                    }
                }

                val totalDistanceKm = routeObj.optDouble("distance", 0.0) / 1000.0
                val durationSeconds = routeObj.optDouble("duration", 0.0)
                // The raw OSRM duration is passed through the rig-aware estimator, so candidates
                // are ranked on towing time rather than car time.
                val estimatedDurationMinutes = RigRouteConstraintEvaluator.estimateTowDurationMinutes(
                    distanceKm = totalDistanceKm,
                    baseOsrmSeconds = durationSeconds,
                    rigProfile = rigProfile,
                )
                val assessment = RigRouteConstraintEvaluator.assessRoute(
                    coords = points,
                    unsealedKm = estimatedUnsealedKm,
                    rigProfile = rigProfile,
                    avoidUnsealed = avoidUnsealed,
                )

                // The name set here is always replaced by the ranking labels in
                // calculateRouteOptions. routeIndex follows positions in the JSON array, so
                // skipped entries leave gaps in the numbering.
                result += CalculatedRoute(
                    id = "route-${UUID.randomUUID()}",
                    label = if (routeIndex == 0) "Primary Route" else "Alternative $routeIndex",
                    waypoints = waypoints,
                    coordinates = points,
                    steps = steps,
                    totalDistanceKm = totalDistanceKm,
                    estimatedDurationMinutes = estimatedDurationMinutes,
                    assessment = assessment,
                    isOfflineFallback = false,
                    viaSummary = resolveMajorRoadSummary(
                        steps = steps,
                        destinationName = waypoints.lastOrNull()?.name.orEmpty(),
                    ),
                    segmentMaxSpeedKmh = speedLimits,
                )
            }
            return result
        }
    }

    /**
     * A shortcut for callers that need only the speed limit; it is null when no probe produced
     * one.
     */
    suspend fun probeRoadSpeedLimitKmh(lat: Double, lon: Double, headingDeg: Double?): Int? =
        probeRoadContext(lat, lon, headingDeg).speedLimitKmh

    /**
     * Routes a 600 m hop from the position and infers the speed limit and the road's bearing from
     * the result. It tries each candidate heading in turn and returns the first probe that has a
     * speed limit; otherwise it returns an empty FreeDriveRoadProbe.
     */
    suspend fun probeRoadContext(lat: Double, lon: Double, headingDeg: Double?): FreeDriveRoadProbe =
        withContext(Dispatchers.Default) {
            // Non-finite coordinates and exactly (0, 0), which usually means no fix, are rejected
            // without any network call.
            if (!lat.isFinite() || !lon.isFinite() || (lat == 0.0 && lon == 0.0)) {
                return@withContext FreeDriveRoadProbe()
            }
            // Without a usable heading, three bearings of 45°, 135° and 225° are tried one after
            // another until one gives a limit.
            val headings = if (headingDeg != null && headingDeg.isFinite()) {
                listOf(headingDeg)
            } else {
                listOf(45.0, 135.0, 225.0)
            }
            val metersAhead = 600.0
            val metersPerDegLat = 111_320.0
            // Longitude degrees shrink by cos(latitude). The floor of 0.1 stops the division from
            // blowing up near the poles. Example: at latitude −33.87, cos ≈ 0.830, so one degree
            // of longitude is ≈ 92,400 m.
            val metersPerDegLon = 111_320.0 * cos(Math.toRadians(lat)).coerceAtLeast(0.1)
            for (bearing in headings) {
                val rad = Math.toRadians(bearing)
                // This is a flat-earth projection. Heading 90° at latitude −33.87 gives endLat =
                // lat and endLng ≈ lon + 600/92,400 ≈ lon + 0.0065.
                val endLat = lat + (metersAhead * cos(rad)) / metersPerDegLat
                val endLng = lon + (metersAhead * sin(rad)) / metersPerDegLon
                val coords = String.format(
                    Locale.US,
                    "%.5f,%.5f;%.5f,%.5f",
                    lon,
                    lat,
                    endLng,
                    endLat,
                )
                val url =
                    "https://router.project-osrm.org/route/v1/driving/$coords?overview=simplified&geometries=geojson&steps=false&annotations=speed"
                val parsed = runCatching {
                    val request = Request.Builder()
                        .url(url)
                        .header("User-Agent", USER_AGENT)
                        .get()
                        .build()
                    // This block gives null for any failure, so the loop moves on to the next
                    // heading instead of stopping.
                    httpClient.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) return@use null
                        val json = JSONObject(response.body?.string().orEmpty().ifBlank { return@use null })
                        if (json.optString("code") != "Ok") return@use null
                        val routesJson = json.optJSONArray("routes") ?: return@use null
                        val routeObj = routesJson.optJSONObject(0) ?: return@use null
                        val legs = routeObj.optJSONArray("legs") ?: return@use null
                        val legObj = legs.optJSONObject(0) ?: return@use null
                        val annotation = legObj.optJSONObject("annotation")
                        val speedArray = annotation?.optJSONArray("speed")
                        var best: Int? = null
                        // The highest limit inferred along the hop is kept, so a slow segment at
                        // the start does not hide the road's actual limit.
                        if (speedArray != null && speedArray.length() > 0) {
                            for (si in 0 until speedArray.length()) {
                                val mps = speedArray.optDouble(si, Double.NaN)
                                val inferred = inferAustralianSpeedLimitFromOsrmMps(mps) ?: continue
                                best = maxOf(best ?: inferred, inferred)
                            }
                        }
                        // Without speed annotations, the leg's average speed is used, but only
                        // over at least 80 m and 2 s. Example: 600 m in 30 s is 20 m/s, which
                        // gives 72 / 0.8 = 90 km/h, so the result is 90.
                        if (best == null) {
                            val distanceM = legObj.optDouble("distance", 0.0)
                            val durationS = legObj.optDouble("duration", 0.0)
                            if (distanceM >= 80.0 && durationS >= 2.0) {
                                inferAustralianSpeedLimitFromOsrmMps(distanceM / durationS)?.let { best = it }
                            }
                        }
                        val routeGeom = routeObj.optJSONObject("geometry")
                        val bearingOut = extractInitialGeometryBearing(routeGeom)
                        if (best == null && bearingOut == null) null else FreeDriveRoadProbe(best, bearingOut)
                    }
                }.getOrNull()
                // Only a probe that carries a speed limit ends the loop; a result with only a
                // bearing is dropped and the next heading is tried.
                parsed?.speedLimitKmh?.let { return@withContext parsed }
            }
            FreeDriveRoadProbe()
        }

    /** Bearing along the first meaningful geometry segment (≥ ~50m from origin). */
    private fun extractInitialGeometryBearing(geom: JSONObject?): Double? {
        // Coordinates are GeoJSON [longitude, latitude] pairs, so index 1 is latitude and index 0
        // is longitude.
        val coords = geom?.optJSONArray("coordinates") ?: return null
        if (coords.length() < 2) return null
        val first = coords.optJSONArray(0) ?: return null
        if (first.length() < 2) return null
        val startLat = first.optDouble(1, Double.NaN)
        val startLon = first.optDouble(0, Double.NaN)
        if (!startLat.isFinite() || !startLon.isFinite()) return null
        var prevLat = Double.NaN
        var prevLon = Double.NaN
        // The loop stops at the first valid point at least 50 m from the start. If none gets that
        // far, the last valid point is used instead.
        for (i in 1 until coords.length()) {
            val pt = coords.optJSONArray(i) ?: continue
            if (pt.length() < 2) continue
            val lat = pt.optDouble(1, Double.NaN)
            val lon = pt.optDouble(0, Double.NaN)
            if (!lat.isFinite() || !lon.isFinite()) continue
            prevLat = lat
            prevLon = lon
            if (GuardianDeadlineCalculator.haversineMeters(startLat, startLon, lat, lon) >= 50.0) {
                break
            }
        }
        // If there is no finite point after the first one, there is no segment to take a bearing
        // from.
        if (!prevLat.isFinite() || !prevLon.isFinite()) return null
        val lat1 = Math.toRadians(startLat)
        val lat2 = Math.toRadians(prevLat)
        val dLon = Math.toRadians(prevLon - startLon)
        // This is the initial great-circle bearing formula; atan2(y, x) gives degrees in (−180,
        // 180], clockwise from north.
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        if (!x.isFinite() || !y.isFinite()) return null
        var deg = Math.toDegrees(atan2(y, x))
        // The result is normalised into [0, 360). For example, −90 becomes (−90 + 360) % 360 =
        // 270.
        deg = (deg % 360.0 + 360.0) % 360.0
        if (!deg.isFinite()) return null
        return deg
    }

    /**
     * Treats the OSRM segment speed as about 80% of the posted limit and snaps the result to the
     * nearest Australian limit. Example: 25 m/s → 90 km/h → 90 / 0.8 = 112.5 → 110. Speeds below
     * 4.5 m/s, or NaN, give null.
     */
    private fun inferAustralianSpeedLimitFromOsrmMps(speedMps: Double): Int? {
        if (!speedMps.isFinite() || speedMps < 4.5) return null
        val kmh = speedMps * 3.6 / 0.80
        val posted = listOf(40, 50, 60, 70, 80, 90, 100, 110)
        // On an exact tie the first entry wins; for example, 45 km/h maps to 40, not 50.
        return posted.minByOrNull { abs(kmh - it) }
    }

    /**
     * Builds a straight-line route through the waypoints. It needs at least one waypoint, because
     * last() throws on an empty list. With exactly one waypoint, the route is that single point
     * with only an "arrive" step.
     */
    internal fun buildOfflineFallbackRoute(
        waypoints: List<NavWaypoint>,
        rigProfile: RigProfile,
        avoidUnsealed: Boolean,
    ): CalculatedRoute {
        val points = mutableListOf<Pair<Double, Double>>()
        val steps = mutableListOf<TurnStep>()
        var totalDistanceKm = 0.0
        for (i in 0 until waypoints.lastIndex) {
            val from = waypoints[i]
            val to = waypoints[i + 1]
            // The 1.18 factor stands in for road detours; 100 km as the crow flies is counted as
            // 118 km.
            val legKm = (
                GuardianDeadlineCalculator.haversineMeters(
                    from.latitude,
                    from.longitude,
                    to.latitude,
                    to.longitude,
                ) / 1000.0
                ) * 1.18
            totalDistanceKm += legKm

            // Eight samples per leg, at t = 0 to 7/8, leave out each leg's end point, so shared
            // waypoints are not duplicated. The final destination is added once after the loop.
            for (sample in 0..7) {
                val t = sample / 8.0
                points.add(
                    (from.latitude + (to.latitude - from.latitude) * t) to
                        (from.longitude + (to.longitude - from.longitude) * t)
                )
            }

            steps.add(
                TurnStep(
                    index = steps.size,
                    instruction = if (i == 0) "Head toward ${to.name}" else "Continue to ${to.name}",
                    roadName = to.name,
                    maneuverType = if (i == 0) "depart" else "continue",
                    modifier = "straight",
                    lat = from.latitude,
                    lon = from.longitude,
                    distanceMeters = legKm * 1000.0,
                    durationSeconds = (legKm / 80.0) * 3600.0,
                )
            )
        }

        // This appends the destination point and the closing "arrive" step that the leg loop
        // leaves out.
        val last = waypoints.last()
        points.add(last.latitude to last.longitude)
        steps.add(
            TurnStep(
                index = steps.size,
                instruction = "Arrive at ${last.name}",
                roadName = last.name,
                maneuverType = "arrive",
                modifier = "straight",
                lat = last.latitude,
                lon = last.longitude,
                distanceMeters = 0.0,
                durationSeconds = 0.0,
            )
        )

        // The baseline time assumes 85 km/h. The per-step times above assume 80 km/h; for example,
        // a 118 km leg takes 5,310 s.
        val duration = RigRouteConstraintEvaluator.estimateTowDurationMinutes(
            distanceKm = totalDistanceKm,
            baseOsrmSeconds = (totalDistanceKm / 85.0) * 3600.0,
            rigProfile = rigProfile,
        )

        // The unsealed distance is passed as zero because straight lines carry no road names to
        // guess from.
        val assessment = RigRouteConstraintEvaluator.assessRoute(
            coords = points,
            unsealedKm = 0.0,
            rigProfile = rigProfile,
            avoidUnsealed = avoidUnsealed,
        )

        return CalculatedRoute(
            id = "offline-${UUID.randomUUID()}",
            label = "Direct Bearing",
            waypoints = waypoints,
            coordinates = points,
            steps = steps,
            totalDistanceKm = totalDistanceKm,
            estimatedDurationMinutes = duration,
            assessment = assessment,
            isOfflineFallback = true,
            geometryMode = RouteGeometryMode.DIRECT_BEARING,
        )
    }

    /**
     * A route counts as having a ferry when any step's maneuver type, road name or instruction
     * mentions ferry, punt or barge, ignoring case.
     */
    private fun hasFerryStep(route: CalculatedRoute): Boolean = route.steps.any { step ->
        val text = "${step.maneuverType} ${step.roadName} ${step.instruction}".lowercase()
        "ferry" in text || "punt" in text || "barge" in text
    }

    /**
     * This matches toll-related keywords in road names and instructions, ignoring case.
     */
    private fun hasTollStep(route: CalculatedRoute): Boolean = route.steps.any { step ->
        val text = "${step.roadName} ${step.instruction}".lowercase()
        "toll" in text || "linkt" in text || "citylink" in text || "eastlink" in text || "m7" in text || "westconnex" in text
    }

    /**
     * Picks the road that carries the most step distance, skipping blank names and the
     * destination's own name. Example: A has 3,000 + 2,000 m and B has 4,000 m, so the result is
     * "via A". With no eligible road, the result is an empty string.
     */
    private fun resolveMajorRoadSummary(steps: List<TurnStep>, destinationName: String): String {
        val distanceByRoad = linkedMapOf<String, Double>()
        steps.forEach { step ->
            val name = step.roadName.trim()
            if (name.isBlank() || name.equals(destinationName, ignoreCase = true)) return@forEach
            distanceByRoad[name] = (distanceByRoad[name] ?: 0.0) + step.distanceMeters
        }
        // The map keeps insertion order, so on a tie the road that appears first along the route
        // wins.
        val topRoad = distanceByRoad.maxByOrNull { it.value }?.key
        return topRoad?.let { "via $it" }.orEmpty()
    }

    private fun looksUnsealedRoadName(name: String): Boolean {
        if (name.isBlank()) return false
        val lower = name.lowercase()
        return "track" in lower || "unsealed" in lower || "fire trail" in lower
    }

    /**
     * Turns an OSRM maneuver into an English instruction. For example, type "turn", modifier
     * "slight_left" and road "Main St" give "Turn slight left onto Main St". Unknown types fall
     * back to a "Continue" phrase.
     */
    private fun formatOsrmInstruction(type: String, modifier: String, roadName: String): String {
        val roadSuffix = if (roadName.isBlank()) "" else " onto $roadName"
        val modText = modifier.replace('_', ' ')
        return when (type.lowercase()) {
            "depart" -> if (roadName.isBlank()) "Depart on route" else "Head out on $roadName"
            "arrive" -> if (roadName.isBlank()) "You have arrived" else "Arrive at $roadName"
            "turn", "end of road" -> "Turn $modText$roadSuffix".trim()
            "merge" -> "Merge $modText$roadSuffix".trim()
            "fork" -> "Keep $modText at the fork$roadSuffix".trim()
            "rotary", "roundabout" -> "Take the roundabout$roadSuffix"
            else -> if (roadName.isBlank()) "Continue straight" else "Continue on $roadName"
        }
    }

    companion object {
        /**
         * This User-Agent is sent with every routing and probe request.
         */
        private const val USER_AGENT = "HitchNav-Android/2.0 (https://routing-app.example)"
    }
}
