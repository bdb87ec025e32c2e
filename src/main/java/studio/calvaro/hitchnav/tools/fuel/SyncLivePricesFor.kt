/*
 * Asks the coordinator to sync live prices from a known GPS position.
 */
package studio.calvaro.hitchnav.tools.fuel

import studio.calvaro.hitchnav.core.location.GpsFrame

/**
 * Fire the live-price sync around the given fix without forcing it.
 */
internal suspend fun syncLivePricesFor(
    coordinator: FuelVoiceCommandCoordinator,
    fix: GpsFrame,
) {
    // The fix is required here, and the sync is not forced, so the coordinator decides whether it
    // runs.
    coordinator.syncLivePrices(
        lat = fix.latitude,
        lng = fix.longitude,
        force = false,
    )
}
