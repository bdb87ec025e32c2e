/*
 * Holds a centre point in latitude and longitude with a radius in kilometres.
 */
package studio.calvaro.hitchnav.core.data

data class GeoCircle(
    val lat: Double,
    val lon: Double,
    val radiusKm: Double,
)
