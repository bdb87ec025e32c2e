/*
 * Loads EV chargers for the screen's current search town near the GPS fix, passing null
 * coordinates when there is no fix.
 */
package studio.calvaro.hitchnav.tools.fuel

import androidx.compose.runtime.State
import studio.calvaro.hitchnav.core.location.GpsFrame

internal suspend fun loadEvChargersNearFix(
    coordinator: FuelVoiceCommandCoordinator,
    uiState: State<FuelScreenState>,
    fix: GpsFrame?,
) = coordinator.loadEvChargers(uiState.value.searchTown, fix?.latitude, fix?.longitude)
