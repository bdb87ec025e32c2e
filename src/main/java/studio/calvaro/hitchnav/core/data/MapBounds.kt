/*
 * Holds a latitude and longitude rectangle as four plain edge values.
 */
package studio.calvaro.hitchnav.core.data

data class MapBounds(
    val southLat: Double,
    val westLon: Double,
    val northLat: Double,
    val eastLon: Double,
)
