/*
 * Produces fuel advice along a route. It pads the route's bounding box, loads the stations inside
 * it along with active overrides, and passes them to FuelRangeAdvisor.
 */
package studio.calvaro.hitchnav.tools.map

import studio.calvaro.hitchnav.core.data.CorridorFuelAdvice
import studio.calvaro.hitchnav.core.data.DiscountRuleRepository
import studio.calvaro.hitchnav.core.data.FuelRangeAdvisor
import studio.calvaro.hitchnav.core.data.FuelRangeEstimate
import studio.calvaro.hitchnav.core.data.FuelRepository
import studio.calvaro.hitchnav.tools.nav.CalculatedRoute

internal suspend fun mapScreenCorridorFuel(
    route: CalculatedRoute,
    repo: FuelRepository,
    discountRuleRepository: DiscountRuleRepository?,
    rangeEst: FuelRangeEstimate,
): CorridorFuelAdvice {
    // Padding in degrees on every side of the box. For example, a route spanning latitudes 48.0 to
    // 48.5 queries 47.88 to 48.62. minOf and maxOf throw on an empty coordinate list, so the route
    // needs at least one point.
    val marginDeg = 0.12
    val minLat = route.coordinates.minOf { it.first } - marginDeg
    val maxLat = route.coordinates.maxOf { it.first } + marginDeg
    val minLon = route.coordinates.minOf { it.second } - marginDeg
    val maxLon = route.coordinates.maxOf { it.second } + marginDeg
    val stations = repo.queryStationsInBox(minLat, maxLat, minLon, maxLon, 400)
    val overrides = repo.getActiveOverrides()
    // Load discount rules if available, otherwise use empty list
    val discountRules = discountRuleRepository?.getAllRules() ?: emptyList()
    return FuelRangeAdvisor.findBestFuelWithinRange(route.coordinates, stations, rangeEst, overrides, discountRules)
}
