/*
 * Holds an advisory zone point's id, coordinates and speed in km/h.
 */
package studio.calvaro.hitchnav.core.guardian

data class AdvisoryZonePoint(
    val id: Long,
    val lat: Double,
    val lon: Double,
    val speedKmh: Int,
)
