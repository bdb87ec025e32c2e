/*
 * Places a ranked station along the route, with distance along and sideways offset.
 */
package studio.calvaro.hitchnav.core.data

data class CorridorFuelStation(
    val ranked: RankedFuelStation,
    val alongRouteKm: Double,
    val lateralOffsetKm: Double,
)
