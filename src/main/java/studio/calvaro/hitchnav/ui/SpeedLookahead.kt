/*
 * Builds the lookahead speed evaluation for the current GPS fix. Zones are queried near the fix
 * and, when a route is present, also near points 600 m and 1300 m further along it, then merged
 * into one candidate set. That set feeds the speed limit matcher always and the school zone
 * detector only while driving. Both results are returned together in one LookaheadSpeedEval.
 */
package studio.calvaro.hitchnav.ui

import studio.calvaro.hitchnav.core.guardian.BundledSpeedZoneSource
import studio.calvaro.hitchnav.core.guardian.SchoolZoneLookaheadDetector
import studio.calvaro.hitchnav.core.guardian.SpeedLimitZoneMatcher
import studio.calvaro.hitchnav.core.guardian.SpeedZoneCandidates
import studio.calvaro.hitchnav.core.location.GpsFrame

internal suspend fun speedLookahead(
    speedZoneSource: BundledSpeedZoneSource,
    fix: GpsFrame,
    routeCoordsNow: List<Pair<Double, Double>>,
    routeSegNow: Int,
    speedLimitMatcher: SpeedLimitZoneMatcher,
    isDrivingNow: Boolean,
    schoolAlreadyAnnounced: Set<String>
): LookaheadSpeedEval {
    var candidates = speedZoneSource.queryNearby(fix.latitude, fix.longitude)
    // A NaN heading becomes null, so the matcher and detector receive no bearing at all instead of
    // a NaN value.
    val headingOpt = fix.heading.takeIf { !it.isNaN() }
    // With fewer than two route points there is no route to walk along, so only the zones found
    // near the fix are used.
    if (routeCoordsNow.size >= 2) {
        // Also gather zones around points further along the route, then drop duplicates by id.
        val ahead600 = SchoolZoneLookaheadDetector.pointAlongRouteAhead(routeCoordsNow, routeSegNow, 600.0)
        val ahead1300 = SchoolZoneLookaheadDetector.pointAlongRouteAhead(routeCoordsNow, routeSegNow, 1300.0)
        // Copies start with the results near the fix, so those entries come first in each list.
        val extraSegs = candidates.segments.toMutableList()
        val extraSigns = candidates.signs.toMutableList()
        val extraAdvSegs = candidates.advisorySegments.toMutableList()
        val extraAdvPts = candidates.advisoryPoints.toMutableList()
        // The two ahead points are queried in order; a zone returned again under an id already
        // present is dropped, because distinctBy keeps the first copy.
        for (pt in listOfNotNull(ahead600, ahead1300)) {
            val z2 = speedZoneSource.queryNearby(pt.first, pt.second)
            extraSegs.addAll(z2.segments)
            extraSigns.addAll(z2.signs)
            extraAdvSegs.addAll(z2.advisorySegments)
            extraAdvPts.addAll(z2.advisoryPoints)
        }
        candidates = SpeedZoneCandidates(
            segments = extraSegs.distinctBy { it.id },
            signs = extraSigns.distinctBy { it.id },
            advisorySegments = extraAdvSegs.distinctBy { it.id },
            advisoryPoints = extraAdvPts.distinctBy { it.id }
        )
    }
    val sp = speedLimitMatcher.evaluateLookahead(
        fix.latitude,
        fix.longitude,
        headingOpt,
        fix.speedKmh,
        candidates,
        routeCoordsNow,
        routeSegNow
    )
    // When not driving, school zone detection is skipped entirely and the result carries null for
    // it.
    val school = if (isDrivingNow) {
        SchoolZoneLookaheadDetector.findUpcomingActiveSchoolZone(
            lat = fix.latitude,
            lon = fix.longitude,
            headingDeg = headingOpt,
            routeCoords = routeCoordsNow,
            startSegmentIndex = routeSegNow,
            candidates = candidates,
            announcedZoneKeys = schoolAlreadyAnnounced
        )
    } else {
        null
    }
    return LookaheadSpeedEval(sp, school)
}
