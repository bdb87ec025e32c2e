/*
 * Offline navigation math for following a recorded trail: it covers distances, bearings, compass
 * smoothing, snapping a position onto the trail, trail simplification, resampling, text storage
 * and detour or steepness checks. Every distance goes through haversineMeters. Short-range work
 * instead flattens coordinates with toLocalMeters, and projectOntoSegment builds on that to serve
 * polyline projection, drift and simplification. Angle differences all pass through
 * relativeArrowAngleDegrees, which returns the shortest signed turn, so guidance text, heading
 * smoothing and alignment filters never go the long way round north. The object keeps no mutable
 * state; the compiled point pattern is its only shared value.
 */
package studio.calvaro.hitchnav.tools.tracer

import studio.calvaro.hitchnav.core.guardian.GuardianDeadlineCalculator
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Offline geometry and guidance math for Tracer.
 */
object TracerGeometry {
    /**
     * Matches one bracketed point with two or three plain decimal numbers, such as `[12.5, -3]` or
     * `[12.5,-3,40.0]`. Exponent notation and a leading plus sign do not match, so the outer
     * bracket of a trail list never matches as a point.
     */
    private val POINT_REGEX = Regex("""\[\s*(-?\d+(?:\.\d+)?)\s*,\s*(-?\d+(?:\.\d+)?)(?:\s*,\s*(-?\d+(?:\.\d+)?))?\s*\]""")

    /** Default spot arrival radius (meters). */
    const val SPOT_ARRIVAL_RADIUS_METERS: Double = 10.0

    /**
     * Every metric distance in this object is computed by this delegation.
     */
    fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double =
        GuardianDeadlineCalculator.haversineMeters(lat1, lon1, lat2, lon2)

    /**
     * Forward-azimuth formula on the sphere. From (0,0) to (0,1), y = sin(1°) and x = 0, so atan2
     * gives 90°, which is east.
     */
    fun initialBearingDegrees(fromLat: Double, fromLon: Double, toLat: Double, toLon: Double): Double {
        val phi1 = Math.toRadians(fromLat)
        val phi2 = Math.toRadians(toLat)
        val deltaLambda = Math.toRadians(toLon - fromLon)
        val y = sin(deltaLambda) * cos(phi2)
        val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(deltaLambda)
        val bearing = Math.toDegrees(atan2(y, x))
        // atan2 yields -180..180, and the shift plus modulo maps that to [0,360), so -90 becomes
        // 270.
        return (bearing + 360.0) % 360.0
    }

    fun cardinalDirection(bearingDeg: Double): String {
        val dirs = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
        // The double modulo accepts negative bearings, and adding 22.5 centers each 45° sector on
        // its label. The final %8 folds 337.5..360 back to N. For 350, 372.5/45 = 8.27 gives index
        // 8, then 0, which is N. For 100, 122.5/45 = 2.72 gives index 2, which is E.
        val index = (((bearingDeg % 360.0 + 360.0) % 360.0 + 22.5) / 45.0).toInt() % 8
        return dirs[index]
    }

    fun relativeGuidanceText(targetBearingDeg: Double, headingDeg: Double?): String {
        // Without a usable heading the cue is an absolute compass direction rather than a left or
        // right turn.
        if (headingDeg == null || headingDeg.isNaN()) {
            return "Head ${cardinalDirection(targetBearingDeg)}"
        }
        val relative = relativeArrowAngleDegrees(targetBearingDeg, headingDeg)
        // The ranges are closed and touch at their edges, so the first matching branch wins:
        // exactly 20 reads "Straight ahead" and exactly 65 reads "Bear right". Anything beyond
        // ±160 is "Behind you".
        return when {
            relative in -20.0..20.0 -> "Straight ahead"
            relative in 20.0..65.0 -> "Bear right"
            relative in 65.0..115.0 -> "Turn right"
            relative in 115.0..160.0 -> "Sharp right"
            relative in -65.0..-20.0 -> "Bear left"
            relative in -115.0..-65.0 -> "Turn left"
            relative in -160.0..-115.0 -> "Sharp left"
            else -> "Behind you"
        }
    }

    /**
     * Cue label for a turn given its bearing change (not compass relative); null when nearly straight.
     */
    fun turnCueLabel(turnAngleDeg: Double): String? {
        // Kotlin's % keeps the sign of the dividend, so the first step lands in (-360,360), and
        // adding 540 makes it positive before the result is recentered to [-180,180). For 270: 810
        // % 360 = 90, minus 180 gives -90, which is "Turn left". For 180 the result is -180, which
        // falls through to "Sharp left".
        val delta = ((turnAngleDeg % 360.0) + 540.0) % 360.0 - 180.0
        return when {
            // The boundaries belong to the earlier branch, so a turn of exactly 25° gives null
            // rather than "Bear right".
            delta in -25.0..25.0 -> null
            delta in 25.0..60.0 -> "Bear right"
            delta in 60.0..125.0 -> "Turn right"
            delta in 125.0..180.0 -> "Sharp right"
            delta in -60.0..-25.0 -> "Bear left"
            delta in -125.0..-60.0 -> "Turn left"
            else -> "Sharp left"
        }
    }

    /**
     * Azimuth (compass heading, 0–360°) from a [android.hardware.SensorManager.getRotationMatrix] output.
     *
     * Uses m[0] and m[3], falling back to m[1] and m[4] when those are near zero.
     */
    fun tiltInvariantAzimuthDegrees(rotMatrix: FloatArray): Double {
        // A matrix too short to index yields north (0°).
        if (rotMatrix.size < 9) return 0.0
        // atan2 of two near-zero values is unstable. When the magnitude of the m[0]/m[3] pair is
        // 0.15 or less, the angle is taken from m[1]/m[4] instead. With m[0]=1 and m[3]=0, the
        // azimuth comes out as 0°.
        val flat = hypot(rotMatrix[0].toDouble(), rotMatrix[3].toDouble())
        if (flat > 0.15) {
            var azimuth = Math.toDegrees(atan2((-rotMatrix[3]).toDouble(), rotMatrix[0].toDouble()))
            azimuth = (azimuth + 360.0) % 360.0
            return azimuth
        }
        // The fallback pair is used without negation and is wrapped to [0,360) the same way.
        var azimuth = Math.toDegrees(atan2(rotMatrix[1].toDouble(), rotMatrix[4].toDouble()))
        azimuth = (azimuth + 360.0) % 360.0
        return azimuth
    }

    /** Exponential moving average on compass heading (wraparound-safe). */
    fun smoothCompassHeading(previousDeg: Double?, newDeg: Double, alpha: Double = 0.12): Double {
        // Normalized first, so the first reading and the no-history path return a value in
        // [0,360).
        val newNorm = (newDeg % 360.0 + 360.0) % 360.0
        // With no history the new reading seeds the filter directly.
        if (previousDeg == null || previousDeg.isNaN()) return newNorm
        val prev = (previousDeg % 360.0 + 360.0) % 360.0
        // Signed shortest difference from prev to new. For prev 350 and new 10 it is +20, not
        // -340, so the estimate moves 2.4° toward north rather than spinning back.
        val diff = relativeArrowAngleDegrees(newNorm, prev)
        // Changes under 4° are treated as jitter and leave the heading unchanged; only larger
        // differences move it by alpha of the gap.
        if (abs(diff) < 4.0) return prev
        val next = prev + alpha * diff
        // Wraps past north, so 359 + 2.4 becomes 1.4.
        return (next % 360.0 + 360.0) % 360.0
    }

    fun polylineLengthMeters(points: List<TracerPoint>): Double {
        // Fewer than two points have no length.
        if (points.size < 2) return 0.0
        var total = 0.0
        for (i in 0 until points.lastIndex) {
            total += haversineMeters(
                points[i].lat, points[i].lon,
                points[i + 1].lat, points[i + 1].lon,
            )
        }
        return total
    }

    /** Equirectangular local meters relative to [originLat]/[originLon]. */
    fun toLocalMeters(originLat: Double, originLon: Double, lat: Double, lon: Double): Pair<Double, Double> {
        // Uses 111,320 m per degree, with longitude shrunk by the cosine of the origin latitude.
        // At latitude 60°, 0.001° of longitude is about 55.7 m. The pair returned is (east, north)
        // in meters, and it is only a flat approximation over short spans.
        val x = (lon - originLon) * 111_320.0 * cos(Math.toRadians(originLat))
        val y = (lat - originLat) * 111_320.0
        return x to y
    }

    /**
     * Whether a cached magnetic declination should be reloaded for the new position.
     */
    fun shouldRefreshCachedDeclination(
        newLat: Double,
        newLon: Double,
        cachedLat: Double?,
        cachedLon: Double?,
        thresholdMeters: Double = 5_000.0,
    ): Boolean = cachedLat == null ||
        cachedLon == null ||
        haversineMeters(cachedLat, cachedLon, newLat, newLon) > thresholdMeters

    /**
     * Returns the projection parameter t along A→B (unclamped) and the distance from P to the projected
     * point on the line through A and B (meters).
     */
    fun projectOntoSegment(
        pLat: Double,
        pLon: Double,
        aLat: Double,
        aLon: Double,
        bLat: Double,
        bLon: Double,
    ): Pair<Double, Double> {
        // A becomes the origin, so AB and AP are plain planar vectors.
        val (abx, aby) = toLocalMeters(aLat, aLon, bLat, bLon)
        val (apx, apy) = toLocalMeters(aLat, aLon, pLat, pLon)
        val abLenSq = abx * abx + aby * aby
        // A segment shorter than about 1 mm (squared length below 1e-6 m²) returns t = 1 and the
        // distance to A, which avoids dividing by zero.
        if (abLenSq < 1e-6) {
            val dist = hypot(apx, apy)
            return 1.0 to dist
        }
        // The dot product over the squared length gives t: 0 at A, 1 at B, and outside [0,1]
        // beyond either end. With A=(0,0), B=(10,0) and P=(4,3), t = 0.4 and the distance is 3.
        val t = (apx * abx + apy * aby) / abLenSq
        val qx = abx * t
        val qy = aby * t
        // This distance is to the infinite line, not the clamped segment; callers that need
        // segment distance clamp t themselves.
        val dist = hypot(apx - qx, apy - qy)
        return t to dist
    }

    /**
     * Closest point on the trail polyline to ([lat], [lon]). Returns projected coordinates, distance, and segment index.
     */
    fun projectOntoPolyline(
        lat: Double,
        lon: Double,
        trail: List<TracerPoint>,
    ): PolylineProjectionResult? {
        if (trail.isEmpty()) return null
        // A one-point trail projects onto that point, with segment 0 and t = 0.
        if (trail.size == 1) {
            val p = trail[0]
            return PolylineProjectionResult(
                lat = p.lat,
                lon = p.lon,
                distanceMeters = haversineMeters(lat, lon, p.lat, p.lon),
                segmentIndex = 0,
                segmentT = 0.0,
            )
        }
        var best: PolylineProjectionResult? = null
        for (i in 0 until trail.lastIndex) {
            val a = trail[i]
            val b = trail[i + 1]
            // Only t is kept, because clamping moves the foot point and the distance must be
            // remeasured.
            val (t, _) = projectOntoSegment(lat, lon, a.lat, a.lon, b.lat, b.lon)
            val tClamped = t.coerceIn(0.0, 1.0)
            // Interpolates in degrees, consistent with the linear local-meters approximation used
            // for t.
            val projLat = a.lat + (b.lat - a.lat) * tClamped
            val projLon = a.lon + (b.lon - a.lon) * tClamped
            val dist = haversineMeters(lat, lon, projLat, projLon)
            // Strict less-than means ties keep the earlier segment.
            if (best == null || dist < best.distanceMeters) {
                best = PolylineProjectionResult(
                    lat = projLat,
                    lon = projLon,
                    distanceMeters = dist,
                    segmentIndex = i,
                    segmentT = tClamped,
                )
            }
        }
        return best
    }

    /**
     * Like [projectOntoPolyline] but only searches segments within [windowMeters] of [anchorSegmentIndex],
     * preferring nearby segments aligned with [headingDeg].
     */
    fun projectOntoPolylineWindowed(
        lat: Double,
        lon: Double,
        trail: List<TracerPoint>,
        anchorSegmentIndex: Int? = null,
        windowMeters: Double = 20.0,
        headingDeg: Double? = null,
        maxAlignedDistMeters: Double = 8.0,
    ): PolylineProjectionResult? {
        if (trail.isEmpty()) return null
        // A single point has no segments to window over.
        if (trail.size == 1) return projectOntoPolyline(lat, lon, trail)

        // Segment i runs from vertex i to i+1, so the last segment index is lastIndex - 1.
        val maxSegment = trail.lastIndex - 1
        var start = 0
        var end = maxSegment
        if (anchorSegmentIndex != null) {
            val anchor = anchorSegmentIndex.coerceIn(0, maxSegment)
            var accum = 0.0
            var i = anchor
            // Walks backward, adding the length of the segment before i, until at least
            // windowMeters is covered. The segment that crosses the limit is still included. With
            // 5 m segments, a 20 m window and anchor 10, start becomes 6.
            while (i > 0 && accum < windowMeters) {
                accum += haversineMeters(trail[i - 1].lat, trail[i - 1].lon, trail[i].lat, trail[i].lon)
                i--
            }
            start = i
            accum = 0.0
            i = anchor
            // Walks forward, adding the length of segment i+1 before stepping. Because i <
            // maxSegment, i+2 stays within the trail. With no anchor, the whole trail is searched.
            while (i < maxSegment && accum < windowMeters) {
                accum += haversineMeters(trail[i + 1].lat, trail[i + 1].lon, trail[i + 2].lat, trail[i + 2].lon)
                i++
            }
            end = i
        }

        // abs(...).isFinite() rejects NaN as well as infinities.
        val hasHeading = headingDeg != null && abs(headingDeg).isFinite()
        var bestOverall: PolylineProjectionResult? = null
        var bestAligned: PolylineProjectionResult? = null
        for (i in start..end) {
            val a = trail[i]
            val b = trail[i + 1]
            val (t, _) = projectOntoSegment(lat, lon, a.lat, a.lon, b.lat, b.lon)
            val tClamped = t.coerceIn(0.0, 1.0)
            val projLat = a.lat + (b.lat - a.lat) * tClamped
            val projLon = a.lon + (b.lon - a.lon) * tClamped
            val dist = haversineMeters(lat, lon, projLat, projLon)
            val candidate = PolylineProjectionResult(
                lat = projLat,
                lon = projLon,
                distanceMeters = dist,
                segmentIndex = i,
                segmentT = tClamped,
            )
            if (bestOverall == null || dist < bestOverall.distanceMeters) {
                bestOverall = candidate
            }
            // Only candidates within maxAlignedDistMeters can count as aligned.
            if (hasHeading && dist <= maxAlignedDistMeters) {
                val segLen = haversineMeters(a.lat, a.lon, b.lat, b.lon)
                // Segments under 0.5 m give unreliable bearings and are skipped.
                if (segLen >= 0.5) {
                    val segBearing = initialBearingDegrees(a.lat, a.lon, b.lat, b.lon)
                    val delta = abs(relativeArrowAngleDegrees(segBearing, headingDeg!!))
                    // The segment must point within 80° of the heading.
                    if (delta <= 80.0 && (bestAligned == null || dist < bestAligned.distanceMeters)) {
                        bestAligned = candidate
                    }
                }
            }
        }
        // An aligned segment wins even when a misaligned one is closer. At a switchback, a leg 6 m
        // away matching travel direction beats the opposite leg 3 m away.
        return bestAligned ?: bestOverall
    }

    /** Distance from ([lat], [lon]) to the trail polyline. */
    fun offTrailDriftMeters(lat: Double, lon: Double, trail: List<TracerPoint>): Double {
        // With no trail there is nothing to drift from, so the result is 0.
        if (trail.isEmpty()) return 0.0
        if (trail.size == 1) return haversineMeters(lat, lon, trail[0].lat, trail[0].lon)
        var best = Double.MAX_VALUE
        for (i in 0 until trail.lastIndex) {
            val a = trail[i]
            val b = trail[i + 1]
            val (t, perp) = projectOntoSegment(lat, lon, a.lat, a.lon, b.lat, b.lon)
            // Past an end of the segment the distance is measured to that vertex; between the ends
            // the planar perpendicular is used.
            val dist = if (t <= 0.0) {
                haversineMeters(lat, lon, a.lat, a.lon)
            } else if (t >= 1.0) {
                haversineMeters(lat, lon, b.lat, b.lon)
            } else {
                perp
            }
            if (dist < best) best = dist
        }
        return best
    }

    /** Index of the trail vertex closest to ([lat], [lon]). */
    fun closestTrailIndex(lat: Double, lon: Double, trail: List<TracerPoint>): Int {
        // An empty trail also yields index 0.
        if (trail.isEmpty()) return 0
        var bestIndex = 0
        var bestDistance = Double.MAX_VALUE
        for (i in trail.indices) {
            val d = haversineMeters(lat, lon, trail[i].lat, trail[i].lon)
            // Strict less-than keeps the first of equally close vertices.
            if (d < bestDistance) {
                bestDistance = d
                bestIndex = i
            }
        }
        return bestIndex
    }

    /**
     * Closest trail vertex within [parallelBandMeters] whose segment is aligned with [headingDeg];
     * falls back to [closestTrailIndex].
     */
    fun closestHeadingAlignedTrailIndex(
        lat: Double,
        lon: Double,
        headingDeg: Double?,
        trail: List<TracerPoint>,
        parallelBandMeters: Double = 8.0,
    ): Int {
        // Without two points or a finite heading, alignment cannot be judged, so the plain nearest
        // vertex is returned.
        if (trail.size < 2 || headingDeg == null || !abs(headingDeg).isFinite()) {
            return closestTrailIndex(lat, lon, trail)
        }
        // -1 marks that no aligned vertex has been found yet.
        var bestIndex = -1
        var bestDistance = Double.MAX_VALUE
        for (i in trail.indices) {
            val trackD = haversineMeters(lat, lon, trail[i].lat, trail[i].lon)
            // Only vertices within the parallel band are considered.
            if (trackD > parallelBandMeters) continue
            // A vertex is judged by its outgoing segment; the last vertex uses its incoming one.
            val a = if (i < trail.lastIndex) trail[i] else trail[i - 1]
            val b = if (i < trail.lastIndex) trail[i + 1] else trail[i]
            val segLen = haversineMeters(a.lat, a.lon, b.lat, b.lon)
            if (segLen < 0.5) continue
            val brg = initialBearingDegrees(a.lat, a.lon, b.lat, b.lon)
            // The tolerance here is 75°, compared with 80° in projectOntoPolylineWindowed.
            val aligned = abs(relativeArrowAngleDegrees(brg, headingDeg)) <= 75.0
            if (!aligned) continue
            if (trackD < bestDistance) {
                bestDistance = trackD
                bestIndex = i
            }
        }
        if (bestIndex >= 0) return bestIndex
        return closestTrailIndex(lat, lon, trail)
    }

    /** Human-readable distance for status lines (meters below 1 km, else km with one decimal). */
    fun formatDistance(meters: Double): String {
        // Rounding happens before the unit label, so 999.6 prints as "1000 m". Negative input
        // prints as "0 m".
        return if (meters < 1_000.0) {
            "${meters.roundToInt().coerceAtLeast(0)} m"
        } else {
            // Locale.US forces a dot decimal point: 1234 becomes "1.2 km".
            String.format(Locale.US, "%.1f km", meters / 1_000.0)
        }
    }

    /** Compact polyline JSON: `[[lat,lon],[lat,lon],...]` with optional altitude. */
    fun serializeTrail(points: List<TracerPoint>): String {
        // An empty list is written as "[]", which deserializeTrail maps back to an empty list.
        if (points.isEmpty()) return "[]"
        val sb = StringBuilder(points.size * 30)
        sb.append('[')
        for (i in points.indices) {
            if (i > 0) sb.append(',')
            val p = points[i]
            sb.append('[')
            // Six decimals hold about 0.1 m of latitude. The dot decimal from Locale.US is what
            // POINT_REGEX expects.
            sb.append(String.format(Locale.US, "%.6f", p.lat))
            sb.append(',')
            sb.append(String.format(Locale.US, "%.6f", p.lon))
            // Altitude is written only when present and finite, with one decimal; NaN is omitted
            // because its text would not match the point pattern.
            p.altM?.takeIf { it.isFinite() }?.let {
                sb.append(',')
                sb.append(String.format(Locale.US, "%.1f", it))
            }
            sb.append(']')
        }
        sb.append(']')
        return sb.toString()
    }

    fun deserializeTrail(json: String?): List<TracerPoint> {
        // Null, blank or "[]" input gives an empty list without running the pattern.
        if (json.isNullOrBlank() || json.trim() == "[]") return emptyList()
        val result = ArrayList<TracerPoint>()
        // Scans for point patterns anywhere in the text, so any entry that does not match the
        // pattern is skipped rather than failing the whole parse.
        for (match in POINT_REGEX.findAll(json)) {
            val lat = match.groupValues[1].toDoubleOrNull() ?: continue
            val lon = match.groupValues[2].toDoubleOrNull() ?: continue
            // groupValues holds an empty string for the absent third group, so takeIf leaves the
            // altitude null.
            val alt = match.groupValues.getOrNull(3)?.takeIf { it.isNotBlank() }?.toDoubleOrNull()
            // Coordinates outside valid latitude and longitude ranges are dropped.
            if (lat !in -90.0..90.0 || lon !in -180.0..180.0) continue
            result.add(TracerPoint(lat = lat, lon = lon, altM = alt))
        }
        return result
    }

    /** Ramer–Douglas–Peucker in meters. */
    fun simplifyPolylineMeters(points: List<TracerPoint>, toleranceMeters: Double): List<TracerPoint> {
        // Trivial input, or a non-positive tolerance, returns the same list.
        if (points.size <= 2 || toleranceMeters <= 0.0) return points
        val keep = BooleanArray(points.size)
        keep[0] = true
        keep[points.lastIndex] = true

        // An explicit stack of index ranges replaces recursion, so long trails cannot overflow the
        // call stack.
        val stack = ArrayDeque<Pair<Int, Int>>()
        stack.addLast(0 to points.lastIndex)
        while (stack.isNotEmpty()) {
            val (lo, hi) = stack.removeLast()
            val a = points[lo]
            val b = points[hi]
            var maxDist = 0.0
            var maxIndex = -1
            for (i in lo + 1 until hi) {
                // The distance is to the segment between the range endpoints; beyond either end it
                // is measured to the nearer endpoint.
                val d = offTrailDriftMeters(
                    points[i].lat, points[i].lon,
                    listOf(a, b),
                )
                if (d > maxDist) {
                    maxDist = d
                    maxIndex = i
                }
            }
            // If the farthest point exceeds the tolerance, it is kept and both halves are
            // examined. Otherwise every interior point of the range is dropped.
            if (maxIndex >= 0 && maxDist > toleranceMeters) {
                keep[maxIndex] = true
                stack.addLast(lo to maxIndex)
                stack.addLast(maxIndex to hi)
            }
        }

        // Kept points retain their original order and objects.
        return points.filterIndexed { index, _ -> keep[index] }
    }

    /**
     * Offline heuristics for direct travel toward a spot: flags long detours in the recorded trail and
     * steep altitude changes between trail points.
     *
     * @param remainingTrail Trail from the current spot to the destination spot (may be empty).
     */
    fun analyzeDirectSafetyOffline(
        mode: TracerTravelMode,
        currentLat: Double,
        currentLon: Double,
        spotLat: Double,
        spotLon: Double,
        remainingTrail: List<TracerPoint>,
    ): DirectSafetyCheckResult {
        val straight = haversineMeters(currentLat, currentLon, spotLat, spotLon)
        // Trail distance includes the leg from the current position to the first trail point.
        val trailMeters = if (remainingTrail.isNotEmpty()) {
            haversineMeters(currentLat, currentLon, remainingTrail.first().lat, remainingTrail.first().lon) +
                polylineLengthMeters(remainingTrail)
        } else {
            straight
        }

        // A detour is flagged only when the direct distance is at least 25 m and the trail is at
        // least 35% longer. For a 100 m direct distance, a 140 m trail is flagged and a 130 m
        // trail is not.
        if (straight >= 25.0 && trailMeters >= 1.35 * straight) {
            return if (mode == TracerTravelMode.BOAT) {
                DirectSafetyCheckResult(
                    hasWarning = true,
                    summary = "Your wake curved around land or a bend — follow your wake trail to stay on water.",
                    source = "offline_detour",
                )
            } else {
                DirectSafetyCheckResult(
                    hasWarning = true,
                    summary = "Your track curved around terrain (${formatDistance(trailMeters)} vs " +
                        "${formatDistance(straight)} direct) — Follow Breadcrumbs is safer.",
                    source = "offline_detour",
                )
            }
        }

        // The altitude check applies only outside BOAT mode.
        if (mode != TracerTravelMode.BOAT && remainingTrail.size >= 2) {
            for (i in 0 until remainingTrail.lastIndex) {
                val a = remainingTrail[i]
                val b = remainingTrail[i + 1]
                val altA = a.altM
                val altB = b.altM
                if (altA == null || altB == null) continue
                // The run is floored at 1 m.
                val run = haversineMeters(a.lat, a.lon, b.lat, b.lon).coerceAtLeast(1.0)
                // A large altitude change over a short horizontal distance.
                if (abs(altB - altA) >= 15.0 && run <= 60.0) {
                    return DirectSafetyCheckResult(
                        hasWarning = true,
                        summary = "Steep terrain recorded along this route — follow your breadcrumb trail back.",
                        source = "offline_altitude",
                    )
                }
            }
        }

        // Reached only when neither check flagged a risk.
        return DirectSafetyCheckResult(false)
    }

    /**
     * Resamples a polyline into points [spacingMeters] apart along its length, also keeping vertices
     * where the heading bends by more than 30°.
     */
    fun resampleTrail(points: List<TracerPoint>, spacingMeters: Double): List<TracerPoint> {
        // Fewer than two points, or a spacing that is non-positive or not finite, returns the
        // input unchanged.
        if (points.size < 2 || spacingMeters <= 0.0 || !spacingMeters.isFinite()) return points
        val headingBendDeg = 30.0
        // Capacity estimate: one slot per spacing step, plus both ends.
        val result = ArrayList<TracerPoint>(
            maxOf(2, (polylineLengthMeters(points) / spacingMeters).toInt() + 2),
        )
        result.add(points.first())
        // Distance travelled since the last emitted point, carried across vertices so spacing
        // stays even along the whole line.
        var segmentProgress = 0.0

        for (i in 0 until points.lastIndex) {
            val a = points[i]
            val b = points[i + 1]
            val segLen = haversineMeters(a.lat, a.lon, b.lat, b.lon)
            // Zero-length segments add no distance and have no bearing.
            if (segLen <= 0.0) continue

            var consumed = 0.0
            while (consumed < segLen) {
                val needed = spacingMeters - segmentProgress
                val remaining = segLen - consumed
                // If the next sample lies beyond this segment, the leftover is carried forward.
                // With 10 m spacing and a 25 m segment from progress 0, samples land at 10 m and
                // 20 m, and 5 m carries into the next segment.
                if (needed > remaining) {
                    segmentProgress += remaining
                    consumed = segLen
                } else {
                    consumed += needed
                    segmentProgress = 0.0
                    // Interpolated points are placed linearly in degrees and carry no altitude.
                    val tFrac = consumed / segLen
                    result.add(
                        TracerPoint(
                            lat = a.lat + (b.lat - a.lat) * tFrac,
                            lon = a.lon + (b.lon - a.lon) * tFrac,
                        ),
                    )
                }
            }

            // A bend at b can only be measured when a vertex follows it.
            if (i + 1 < points.lastIndex) {
                val c = points[i + 2]
                val nextLen = haversineMeters(b.lat, b.lon, c.lat, c.lon)
                if (segLen >= 0.5 && nextLen >= 0.5) {
                    val inbound = initialBearingDegrees(a.lat, a.lon, b.lat, b.lon)
                    val outbound = initialBearingDegrees(b.lat, b.lon, c.lat, c.lon)
                    // A corner sharper than 30° keeps the original vertex, with its altitude, if
                    // at least 0.5 m has passed since the last sample. Spacing then restarts from
                    // the corner.
                    if (abs(relativeArrowAngleDegrees(outbound, inbound)) > headingBendDeg && segmentProgress >= 0.5) {
                        result.add(b)
                        segmentProgress = 0.0
                    }
                }
            }
        }

        // The original endpoint is always appended, so the result keeps the input's first and last
        // points.
        result.add(points.last())
        return result
    }

    /**
     * Combines magnetic azimuth with [declinationDeg] (east positive).
     * True bearing = magnetic + declination (wrapped 0–360°).
     */
    fun applyMagneticDeclination(azimuthMagneticDeg: Double, declinationDeg: Double): Double =
        ((azimuthMagneticDeg + declinationDeg) % 360.0 + 360.0) % 360.0

    /**
     * Angle for rotating an arrow toward a target bearing given compass heading.
     * Returns -180..180 where 0 = ahead.
     */
    fun relativeArrowAngleDegrees(targetBearingDeg: Double, headingDeg: Double): Double {
        // Shortest signed turn in [-180,180), positive meaning right. Target 10 with heading 350:
        // -340 becomes 200 after adding 540 and taking the modulo, and 200 - 180 = 20° right.
        val raw = ((targetBearingDeg - headingDeg) % 360.0 + 540.0) % 360.0 - 180.0
        return raw
    }
}
