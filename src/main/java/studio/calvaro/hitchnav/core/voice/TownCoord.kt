package studio.calvaro.hitchnav.core.voice

/**
 * Latitude/longitude pair for a town.
 */
data class TownCoord(val lat: Double, val lon: Double)
