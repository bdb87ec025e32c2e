/*
 * Loads EV chargers or fuel stations, following the screen's charger toggle, near the GPS fix,
 * passing an empty town instead of the screen's search town.
 */
package studio.calvaro.hitchnav.tools.fuel

import androidx.compose.runtime.State
import studio.calvaro.hitchnav.core.location.GpsFrame

internal suspend fun loadStationsOrChargers(
    coordinator: FuelVoiceCommandCoordinator,
    uiState: State<FuelScreenState>,
    fix: GpsFrame?,
) {
    if (uiState.value.showEvChargers) {
        coordinator.loadEvChargers("", fix?.latitude, fix?.longitude)
    } else {
        coordinator.loadStations(town = "", lat = fix?.latitude, lng = fix?.longitude)
    }
}
