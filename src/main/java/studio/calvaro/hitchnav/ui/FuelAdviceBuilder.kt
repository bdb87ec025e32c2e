/*
 * Builds an optional fuel-stop hint. It loads stations inside a padded box around the route, then
 * hands them, the range estimate and the current discount rules to FuelRangeAdvisor.
 */
package studio.calvaro.hitchnav.ui

import studio.calvaro.hitchnav.core.data.DiscountRuleRepository
import studio.calvaro.hitchnav.core.data.FuelRangeAdvisor
import studio.calvaro.hitchnav.core.data.FuelRangeEstimate
import studio.calvaro.hitchnav.core.data.FuelRepository
import studio.calvaro.hitchnav.tools.nav.CalculatedRoute

internal suspend fun buildFuelStopAdvice(
    route: CalculatedRoute,
    estimate: FuelRangeEstimate,
    fuelRepository: FuelRepository?,
    discountRuleRepository: DiscountRuleRepository,
): String? {
    val coords = route.coordinates
    // Fewer than two points leave no route to advise along, so null means no advice.
    if (coords.size < 2) return null
    val pad = 0.15
    val minLat = coords.minOf { it.first } - pad
    val maxLat = coords.maxOf { it.first } + pad
    val minLng = coords.minOf { it.second } - pad
    val maxLng = coords.maxOf { it.second } + pad
    // Without a repository the advisor still runs, on an empty station list.
    val stations = fuelRepository?.queryStationsInBox(minLat, maxLat, minLng, maxLng) ?: emptyList()
    val recommendation =
        FuelRangeAdvisor.findBestFuelWithinRange(
            routeCoords = coords,
            stations = stations,
            rangeEstimate = estimate,
            activeRules = discountRuleRepository.rules.value,
        )
    // Only a splashAndDash result is turned into text; any other outcome returns null.
    return recommendation.splashAndDash?.formatRecommendation()
}
