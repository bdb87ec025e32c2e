/*
 * Describes one restricted point by state and coordinates. The length limit is null when none
 * applies, and source defaults to a fixed tag.
 */
package studio.calvaro.hitchnav.tools.nav

data class ClearanceBridgeHazard(
    val id: String,
    val name: String,
    val state: String,
    val lat: Double,
    val lon: Double,
    val clearanceMeters: Double,
    val maxLengthMeters: Double? = null,
    val source: String = "HITCHNAV_SEED"
)
