/*
 * Flat, string-typed record of one garage vehicle that pairs its serialized spec with active and
 * fleet-lock flags.
 */
package studio.calvaro.hitchnav.core.data

data class GarageVehicleRow(
    val id: String,
    val name: String,
    val preset: String,
    /** JSON text. */
    val specJson: String,
    val isActive: Boolean,
    val isFleetLocked: Boolean,
    /** Last update time in milliseconds. */
    val updatedAtMs: Long,
)
