/*
 * Pairs a coverage profile and carrier label with a target latitude and longitude.
 */
package studio.calvaro.hitchnav.tools.coverage

data class CoverageGridHit(
    val profile: String,
    val carrierLabel: String,
    val targetLat: Double,
    val targetLon: Double,
)
