/*
 * Geometry helpers for following a route polyline of (latitude, longitude) pairs. cumulativeMeters
 * builds the running-distance array that projectOntoSegment uses to turn a point's place on one
 * segment into distance along the whole route, and both nearestSegmentAndProjection and
 * maneuverCumulativeMeters build on that projection. The bearing helpers compare and smooth
 * headings on the 0–360 circle, and shouldSnapToRoute turns a projection's distance and segment
 * bearing into a snap decision. The object keeps no state, so calls can come in any order, as long
 * as any cumulative array passed in matches its coordinate list index for index.
 */
package studio.calvaro.hitchnav.tools.nav

import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import studio.calvaro.hitchnav.core.guardian.GuardianDeadlineCalculator

object NavPolylineUtils {
    /**
     * A best match inside the hinted window is accepted only within this many meters; otherwise
     * the whole polyline is scanned.
     */
    private const val LOCAL_FALLBACK_SCAN_DISTANCE_M = 80.0
    const val SNAP_MAX_DISTANCE_METERS = 30.0
    const val SNAP_MAX_HEADING_DELTA_DEG = 60.0

    /**
     * Entry i holds the summed haversineMeters lengths from the first point to point i, so the
     * array never decreases and its last entry is the route length; empty input gives an empty
     * array.
     */
    fun cumulativeMeters(coords: List<Pair<Double, Double>>): DoubleArray {
        if (coords.isEmpty()) return DoubleArray(0)
        val cumulative = DoubleArray(coords.size)
        cumulative[0] = 0.0
        for (index in 1 until coords.size) {
            val previous = coords[index - 1]
            val current = coords[index]
            cumulative[index] = cumulative[index - 1] + GuardianDeadlineCalculator.haversineMeters(
                previous.first,
                previous.second,
                current.first,
                current.second
            )
        }
        return cumulative
    }

    fun bearingDeg(
        lat1: Double,
        lon1: Double,
        lat2: Double,
        lon2: Double
    ): Double {
        // Coincident points have no direction, so 0 is returned instead of atan2's result.
        if (lat1 == lat2 && lon1 == lon2) return 0.0
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val deltaLambda = Math.toRadians(lon2 - lon1)
        val y = sin(deltaLambda) * cos(phi2)
        val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(deltaLambda)
        val degrees = Math.toDegrees(atan2(y, x))
        if (!degrees.isFinite()) return 0.0
        // Folds atan2's -180..180 output into 0 up to but not including 360, so -90 becomes 270.
        return ((degrees % 360.0) + 360.0) % 360.0
    }

    fun angularDifferenceDeg(
        aDeg: Double,
        bDeg: Double
    ): Double {
        // Non-finite input counts as the widest possible gap, which makes shouldSnapToRoute reject
        // it.
        if (!aDeg.isFinite() || !bDeg.isFinite()) return 180.0
        // Gives the shorter arc, from 0 to 180: for 350 and 10, ((340 % 360) + 540) % 360 - 180 =
        // -20, so the result is 20.
        return abs((((aDeg - bDeg) % 360.0) + 540.0) % 360.0 - 180.0)
    }

    fun smoothBearingDeg(
        currentDeg: Double,
        targetDeg: Double,
        alpha: Double = 0.35
    ): Double {
        // If the target is unusable, the current bearing is kept (normalized), or 0 is returned
        // when both are unusable.
        if (!targetDeg.isFinite()) return if (currentDeg.isFinite()) ((currentDeg % 360.0) + 360.0) % 360.0 else 0.0
        if (!currentDeg.isFinite()) return ((targetDeg % 360.0) + 360.0) % 360.0
        // Signed shortest turn in -180..180, so smoothing crosses north the short way: current 350
        // and target 10 give a delta of 20, and with alpha 0.35 the result is 357.
        val delta = (((targetDeg - currentDeg) % 360.0) + 540.0) % 360.0 - 180.0
        // The clamp on alpha makes each call move at least 5% of the turn and never past the
        // target.
        val smoothed = currentDeg + delta * alpha.coerceIn(0.05, 1.0)
        return ((smoothed % 360.0) + 360.0) % 360.0
    }

    // Projects the point onto segment a-b using a local equirectangular approximation.
    private fun projectOntoSegment(
        lat: Double,
        lon: Double,
        segIndex: Int,
        a: Pair<Double, Double>,
        b: Pair<Double, Double>,
        cumMeters: DoubleArray?
    ): PolylineProjectionResult {
        // Meters per degree of latitude; longitude is scaled by the cosine of the mean latitude,
        // floored at 0.2 so east-west distances don't collapse near the poles.
        val mLat = 111_320.0
        val mLon = mLat * cos(Math.toRadians((a.first + b.first + lat) / 3.0)).coerceAtLeast(0.2)
        val abX = (b.second - a.second) * mLon
        val abY = (b.first - a.first) * mLat
        val apX = (lon - a.second) * mLon
        val apY = (lat - a.first) * mLat
        val abLenSq = abX * abX + abY * abY
        // t is the fraction along a-b of the closest point, clamped to the segment's ends; a
        // segment shorter than about a millimeter projects onto a.
        val t = if (abLenSq <= 1e-6) 0.0 else ((apX * abX + apY * abY) / abLenSq).coerceIn(0.0, 1.0)
        val projLat = a.first + (b.first - a.first) * t
        val projLon = a.second + (b.second - a.second) * t
        val distance = GuardianDeadlineCalculator.haversineMeters(lat, lon, projLat, projLon)
        // Without cumMeters, or when indexes fall outside it, progress falls back to 0 or to the
        // segment start.
        val segStart = cumMeters?.getOrElse(segIndex) { 0.0 } ?: 0.0
        val segEnd = cumMeters?.getOrElse(segIndex + 1) { segStart } ?: segStart
        val routeProgress = segStart + t * (segEnd - segStart).coerceAtLeast(0.0)
        return PolylineProjectionResult(
            segmentIndex = segIndex,
            distanceMeters = distance,
            projectedLat = projLat,
            projectedLon = projLon,
            segmentBearingDeg = bearingDeg(a.first, a.second, b.first, b.second),
            cumulativeDistanceMeters = routeProgress
        )
    }

    /**
     * Returns null for an empty polyline and the lone point itself for a one-point line.
     */
    fun nearestSegmentAndProjection(
        lat: Double,
        lon: Double,
        coords: List<Pair<Double, Double>>,
        cumMeters: DoubleArray? = null,
        hintSegmentIndex: Int? = null,
        windowBackSegments: Int = 5,
        windowForwardSegments: Int = 40
    ): PolylineProjectionResult? {
        if (coords.isEmpty()) return null
        if (coords.size == 1) {
            val distance = GuardianDeadlineCalculator.haversineMeters(lat, lon, coords[0].first, coords[0].second)
            return PolylineProjectionResult(
                segmentIndex = 0,
                distanceMeters = distance,
                projectedLat = coords[0].first,
                projectedLon = coords[0].second,
                segmentBearingDeg = 0.0,
                cumulativeDistanceMeters = 0.0
            )
        }

        var best: PolylineProjectionResult? = null
        val lastSegment = coords.lastIndex - 1

        // A hint outside the segment range is ignored and only the full scan runs; hint 10, for
        // example, checks segments 5 through 50.
        if (hintSegmentIndex != null && hintSegmentIndex in 0..lastSegment) {
            val startSeg = (hintSegmentIndex - windowBackSegments).coerceAtLeast(0)
            val endSeg = (hintSegmentIndex + windowForwardSegments).coerceAtMost(lastSegment)
            for (segIndex in startSeg..endSeg) {
                val projected = projectOntoSegment(lat, lon, segIndex, coords[segIndex], coords[segIndex + 1], cumMeters)
                if (best == null || projected.distanceMeters < best.distanceMeters) {
                    best = projected
                }
            }
            // Otherwise every segment is rescanned with best carried over; strict less-than keeps
            // the earliest segment on ties.
            if (best != null && best.distanceMeters <= LOCAL_FALLBACK_SCAN_DISTANCE_M) {
                return best
            }
        }

        for (segIndex in 0..lastSegment) {
            val projected = projectOntoSegment(lat, lon, segIndex, coords[segIndex], coords[segIndex + 1], cumMeters)
            if (best == null || projected.distanceMeters < best.distanceMeters) {
                best = projected
            }
        }
        return best
    }

    fun shouldSnapToRoute(
        distanceToRouteMeters: Double,
        headingDeg: Double,
        speedKmh: Double,
        segmentBearingDeg: Double
    ): Boolean {
        // A fix more than 30 m off the route never snaps. Below 10 km/h, or with unknown speed or
        // heading, distance alone decides; otherwise the heading must lie within 60 degrees of the
        // segment bearing.
        if (distanceToRouteMeters > SNAP_MAX_DISTANCE_METERS) return false
        if (!speedKmh.isFinite() || speedKmh < 10.0 || !headingDeg.isFinite()) return true
        return angularDifferenceDeg(headingDeg, segmentBearingDeg) <= SNAP_MAX_HEADING_DELTA_DEG
    }

    fun nearestIndexAndDistance(
        lat: Double,
        lon: Double,
        coords: List<Pair<Double, Double>>,
        hintSegmentIndex: Int? = null
    ): Pair<Int, Double> {
        // Empty coords give index -1 and a distance of Double.MAX_VALUE.
        val projection = nearestSegmentAndProjection(lat, lon, coords, hintSegmentIndex = hintSegmentIndex)
            ?: return -1 to Double.MAX_VALUE
        return projection.segmentIndex to projection.distanceMeters
    }

    /**
     * Rounds in steps that grow with distance: 4 m shows as "10 m", 47 m as "50 m", 730 m as "750
     * m", 2340 m as "2.3 km" and 12600 m as "13 km"; Locale.US keeps the decimal point a dot.
     */
    fun formatTurnDistance(meters: Double): String = when {
        meters < 100.0 -> "${((meters / 10.0).roundToInt() * 10).coerceAtLeast(10)} m"
        meters < 1000.0 -> "${(meters / 50.0).roundToInt() * 50} m"
        meters < 10_000.0 -> String.format(Locale.US, "%.1f km", meters / 1000.0)
        else -> "${(meters / 1000.0).roundToInt()} km"
    }

    // Places each maneuver along the route, matching step positions to the polyline
    // within a window around the step-distance estimate.
    fun maneuverCumulativeMeters(
        coordinates: List<Pair<Double, Double>>,
        cumMeters: DoubleArray,
        steps: List<TurnStep>
    ): DoubleArray {
        // Result i is the distance along the route, in meters, of steps[i]; the results never
        // decrease.
        if (steps.isEmpty()) return DoubleArray(0)
        // total is the polyline length, or 0 when the cumulative array is empty or its last value
        // is unusable.
        val total = cumMeters.lastOrNull()?.takeIf { it.isFinite() && it > 0.0 } ?: 0.0
        val result = DoubleArray(steps.size)
        var stepSumTotal = 0.0
        repeat(steps.size) { i ->
            val sd = steps[i].distanceMeters
            if (sd.isFinite() && sd > 0.0) stepSumTotal += sd
        }

        // Without usable geometry, each step sits at the sum of earlier step distances, capped at
        // total when total is positive and never below the previous step.
        if (total <= 0.0 || coordinates.size < 2 || cumMeters.size != coordinates.size) {
            var approx = 0.0
            var previous = 0.0
            for (i in steps.indices) {
                previous = approx.coerceIn(previous, if (total > 0.0) total else approx)
                result[i] = previous
                val sd = steps[i].distanceMeters
                if (sd.isFinite() && sd > 0.0) approx += sd
            }
            return result
        }

        // The search half-width is 3% of the route, held between 300 m and 2000 m: a 20 km route
        // gives 600 m, and a 5 km route gives 300 m.
        val windowM = (total * 0.03).coerceIn(300.0, 2000.0)
        val lastSeg = coordinates.lastIndex
        var lastAccepted = 0.0
        var approxAlong = 0.0

        for (i in steps.indices) {
            // The first step always sits at the route start.
            if (i == 0) {
                result[0] = 0.0
                approxAlong += steps[0].distanceMeters.takeIf { it.isFinite() && it > 0.0 } ?: 0.0
                lastAccepted = 0.0
                continue
            }
            // The sum of earlier step distances, rescaled to the polyline length: with steps
            // summing to 10 km on an 11 km polyline, 4 km before this step gives 4.4 km.
            val approxScaled = if (stepSumTotal > 0.0 && total > 0.0) {
                approxAlong / stepSumTotal * total
            } else {
                approxAlong
            }
            // The lower bound never drops below the previous step's result, which keeps the
            // results in order.
            val minM = maxOf(lastAccepted, approxScaled - windowM)
            val maxM = minOf(total, approxScaled + windowM)
            val lat = steps[i].lat
            val lon = steps[i].lon

            var bestProjection: PolylineProjectionResult? = null
            if (lat.isFinite() && lon.isFinite() && lastSeg >= 0 && maxM >= minM) {
                // seg stops one short of the last coordinate so seg + 1 stays valid; because
                // cumMeters never decreases, the loop breaks once a segment starts past maxM.
                for (seg in 0 until lastSeg) {
                    if (cumMeters[seg] > maxM) break
                    if (cumMeters[seg + 1] < minM) continue
                    val projected = projectOntoSegment(lat, lon, seg, coordinates[seg], coordinates[seg + 1], cumMeters)
                    // A segment that straddles the lower bound can still project behind the
                    // previous step, so such points are skipped.
                    if (projected.cumulativeDistanceMeters < lastAccepted) continue
                    val cand = bestProjection
                    if (cand == null) {
                        bestProjection = projected
                    } else {
                        // A candidate must be more than 3 m closer to win; within 3 m, the one
                        // whose progress is nearer approxScaled wins, so where the route passes
                        // near a step twice, the pass nearer the estimate is taken.
                        val closer = projected.distanceMeters < cand.distanceMeters - 3.0
                        val sameDist = kotlin.math.abs(projected.distanceMeters - cand.distanceMeters) <= 3.0
                        val closerAlongTrip =
                            kotlin.math.abs(projected.cumulativeDistanceMeters - approxScaled) <
                                    kotlin.math.abs(cand.cumulativeDistanceMeters - approxScaled)
                        if (closer || (sameDist && closerAlongTrip)) {
                            bestProjection = projected
                        }
                    }
                }
            }

            val guaranteedFinal = i == steps.lastIndex && steps.size > 1
            val projected = bestProjection
            // A match more than 50 m from the step's coordinates is not used, and the scaled
            // estimate is taken instead.
            val resultIsApprox = projected == null || projected.distanceMeters > 50.0
            val projectedOrApprox = if (projected == null || projected.distanceMeters > 50.0) {
                approxScaled.coerceIn(lastAccepted, total)
            } else {
                projected.cumulativeDistanceMeters.coerceIn(lastAccepted, total)
            }
            // The last step of a multi-step list is pinned to the route end when it is only
            // estimated or lies within 50 m of the end: a projection at 9,970 m on a 10,000 m
            // route becomes 10,000.
            val finalCum = if (guaranteedFinal && (resultIsApprox || kotlin.math.abs(projectedOrApprox - total) <= 50.0)) {
                maxOf(total, lastAccepted)
            } else {
                projectedOrApprox
            }
            result[i] = finalCum
            // This becomes the lower bound for the next step.
            lastAccepted = finalCum
            approxAlong += steps[i].distanceMeters.takeIf { it.isFinite() && it > 0.0 } ?: 0.0
        }
        return result
    }
}
