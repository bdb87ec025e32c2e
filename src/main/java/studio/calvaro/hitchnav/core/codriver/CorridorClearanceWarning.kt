/*
 * Describes one low-clearance point ahead, which the advisor announces as critical.
 */
package studio.calvaro.hitchnav.core.codriver

data class CorridorClearanceWarning(
    val id: String,
    val name: String,
    val clearanceMeters: Double,
    val distanceAheadKm: Double,
    val usingEstimatedHeight: Boolean
)
