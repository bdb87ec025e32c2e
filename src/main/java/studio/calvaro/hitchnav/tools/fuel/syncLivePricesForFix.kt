/*
 * Syncs live prices near the GPS fix, passing true where the load-then-sync path passes false.
 */
package studio.calvaro.hitchnav.tools.fuel

import studio.calvaro.hitchnav.core.location.GpsFrame

internal suspend fun syncLivePricesForFix(
    coordinator: FuelVoiceCommandCoordinator,
    fix: GpsFrame?,
) = coordinator.syncLivePrices(fix?.latitude, fix?.longitude, true)
