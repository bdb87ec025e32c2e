/*
 * Holds a fleet's breakdown contact, vehicle ID and instructions, applied only when locked.
 */
package studio.calvaro.hitchnav.tools.roadside

data class RoadsideFleetConfig(
    val isLocked: Boolean,
    val fleetName: String,
    val breakdownPhone: String,
    val vehicleId: String,          // fleet vehicle ID
    val instructions: String        // specific fleet breakdown instructions
)
