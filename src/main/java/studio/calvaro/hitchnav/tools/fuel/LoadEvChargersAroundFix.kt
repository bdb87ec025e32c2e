/*
 * Asks the coordinator to load EV chargers from the position in a GPS fix.
 */
package studio.calvaro.hitchnav.tools.fuel

import studio.calvaro.hitchnav.core.location.GpsFrame

/**
 * Fire the EV charger fetch around the given fix, if any.
 */
internal suspend fun loadEvChargersAroundFix(
    coordinator: FuelVoiceCommandCoordinator,
    fix: GpsFrame?,
) {
    // When there is no fix, both coordinates are passed as null.
    coordinator.loadEvChargers(
        lat = fix?.latitude,
        lng = fix?.longitude,
    )
}
