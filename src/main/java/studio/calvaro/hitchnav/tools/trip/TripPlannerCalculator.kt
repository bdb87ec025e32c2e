/*
 * Builds a summary for each leg between consecutive stops. Each leg takes its haversine distance,
 * scales it by ROUTE_DISTANCE_FUDGE, and turns it into a baseline duration at a fixed cruise
 * speed. RigRouteConstraintEvaluator then supplies the tow minutes and clearance warnings, and the
 * caller's evaluator supplies the destination signal. The summing helpers feed
 * TripBriefingBuilder's headline.
 */
package studio.calvaro.hitchnav.tools.trip

import studio.calvaro.hitchnav.core.data.RigProfile
import studio.calvaro.hitchnav.core.guardian.GuardianDeadlineCalculator
import studio.calvaro.hitchnav.tools.nav.RigRouteConstraintEvaluator

/**
 * Pure Kotlin — no Android imports.
 * Route math uses [GuardianDeadlineCalculator.haversineMeters].
 */
object TripPlannerCalculator {

    fun reorderStop(stops: List<PlannedTripStop>, fromIndex: Int, toIndex: Int): List<PlannedTripStop> {
        // An out-of-range or unchanged index returns the same list instance rather than a copy.
        if (fromIndex !in stops.indices || toIndex !in stops.indices) return stops
        if (fromIndex == toIndex) return stops
        // The stop is removed and then inserted at toIndex in the shortened list, so [A, B, C]
        // moved from 0 to 2 gives [B, C, A].
        return stops.toMutableList().apply {
            val item = removeAt(fromIndex)
            add(toIndex, item)
        }.toList()
    }

    fun buildLegSummaries(
        stops: List<PlannedTripStop>,
        rigProfile: RigProfile?,
        signalEvaluator: (fromLat: Double, fromLon: Double) -> Pair<String, Boolean>,
    ): List<PlannedTripLegSummary> {
        // A trip needs at least two stops to form a leg, so fewer yields no legs.
        if (stops.size < 2) return emptyList()
        // n stops give n-1 legs, and legIndex is 1-based.
        return (0 until stops.lastIndex).map { index ->
            val from = stops[index]
            val to = stops[index + 1]
            val meters = GuardianDeadlineCalculator.haversineMeters(
                from.latitude,
                from.longitude,
                to.latitude,
                to.longitude,
            )
            // For example, 100,000 m gives 100 km, and 100 km × 1.18 gives 118 km.
            val distanceKm = (meters / 1_000.0) * ROUTE_DISTANCE_FUDGE
            val cruiseSpeedKph = 85.0
            // Continuing the example, 118 km at 85 km/h gives about 4,998 seconds, the baseline
            // passed to the tow estimate along with the rig profile.
            val routeSeconds = (distanceKm / cruiseSpeedKph) * 3600.0
            val towMinutes = RigRouteConstraintEvaluator.estimateTowDurationMinutes(
                distanceKm = distanceKm,
                baseOsrmSeconds = routeSeconds,
                rigProfile = rigProfile,
            )
            // Clearance warnings come from assessing just the two stop coordinates of this leg.
            val assessment = RigRouteConstraintEvaluator.assessRoute(
                coords = listOf(
                    from.latitude to from.longitude,
                    to.latitude to to.longitude,
                ),
                unsealedKm = 0.0,
                rigProfile = rigProfile,
                avoidUnsealed = false,
            )
            // The boolean is what TripBriefingBuilder counts as a blackspot when no coverage
            // report has samples.
            val (signalLevel, isBlackspot) = signalEvaluator(to.latitude, to.longitude)
            PlannedTripLegSummary(
                legIndex = index + 1,
                fromName = from.name,
                toName = to.name,
                distanceKm = distanceKm,
                estimatedTowMinutes = towMinutes,
                clearanceWarnings = assessment.warnings,
                signalSummary = signalLevel,
                isBlackspotAtDestination = isBlackspot,
            )
        }
    }

    fun totalDistanceKm(legs: List<PlannedTripLegSummary>): Double = legs.sumOf { it.distanceKm }

    fun totalTowMinutes(legs: List<PlannedTripLegSummary>): Int = legs.sumOf { it.estimatedTowMinutes }

    /** Factor applied to the straight-line distance to estimate road distance. */
    private const val ROUTE_DISTANCE_FUDGE = 1.18
}
