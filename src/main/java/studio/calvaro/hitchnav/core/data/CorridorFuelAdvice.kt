/*
 * Bundles route fuel advice: range estimate, route length, whether it exceeds usable range,
 * reachable stations and an optional cheapest live station.
 */
package studio.calvaro.hitchnav.core.data

data class CorridorFuelAdvice(
    val rangeEstimate: FuelRangeEstimate,
    val routeDistanceKm: Double,
    val exceedsUsableRange: Boolean,
    val stationsInRange: List<CorridorFuelStation>,
    val cheapestLiveStation: CorridorFuelStation?,
    /** Optional splash-and-dash hint. */
    val splashAndDash: SplashAndDashAdvice? = null,
)
