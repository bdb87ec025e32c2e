/*
 * Data holder for a fuel stop ahead on the route, with its price, data age and rig-suitability
 * flags.
 */
package studio.calvaro.hitchnav.core.codriver

data class CorridorFuelOption(
    val id: String,
    val name: String,
    val town: String,
    val lat: Double,
    val lon: Double,
    val distanceAheadKm: Double,
    val priceCents: Double,
    val updatedAtMs: Long?,
    val caravanAccessVerified: Boolean = false,
    val highFlowDieselVerified: Boolean = false
)
