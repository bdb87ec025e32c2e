/*
 * Holds the garage's vehicles and picks the active one: the id match, else the default, else the
 * last, or null when the list is empty.
 */
package studio.calvaro.hitchnav.core.data

data class GarageState(
    val vehicles: List<GarageVehicle> = emptyList(),
    val activeVehicleId: String? = null,
) {
    val activeVehicle: GarageVehicle?
        get() = vehicles.firstOrNull { it.id == activeVehicleId }
            ?: vehicles.firstOrNull { it.isDefault }
            ?: vehicles.lastOrNull()
}
