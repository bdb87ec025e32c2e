/*
 * Loads EV chargers or fuel stations, following the screen's charger toggle, for the current
 * search town and GPS fix.
 */
package studio.calvaro.hitchnav.tools.fuel

import androidx.compose.runtime.State
import studio.calvaro.hitchnav.core.location.GpsFrame

internal suspend fun loadStationsAndSyncPrices(
    coordinator: FuelVoiceCommandCoordinator,
    uiState: State<FuelScreenState>,
    fix: GpsFrame?,
) {
    if (uiState.value.showEvChargers) {
        coordinator.loadEvChargers(
            town = uiState.value.searchTown,
            lat = fix?.latitude,
            lng = fix?.longitude,
        )
        // Returning here means charger mode never loads stations or syncs prices.
        return
    }
    val loaded = coordinator.loadStations(
        town = uiState.value.searchTown,
        lat = fix?.latitude,
        lng = fix?.longitude,
    )
    // Live prices sync only when the gate accepts the loaded stations, with the third argument set
    // to false.
    if (FuelTownSyncGate.shouldSync(loaded)) {
        coordinator.syncLivePrices(fix?.latitude, fix?.longitude, false)
    }
}
