/*
 * Reports how many fleet vehicles a reset kept and whether partition B was wiped.
 */
package studio.calvaro.hitchnav.core.data

data class FleetResetSummary(
    val preservedFleetVehicles: Int,
    val wipedPartitionB: Boolean,
)
