/*
 * Holds a charger's name, operator, address and coordinates, with distance left null unless given.
 */
package studio.calvaro.hitchnav.core.data

data class EvChargerRecord(
    val id: String,
    val name: String,
    val operator: String,
    val address: String,
    val latitude: Double,
    val longitude: Double,
    val distanceKm: Double? = null,
)
