/*
 * Switches a discount rule on or off, then has the coordinator reload stations from the current
 * fix.
 */
package studio.calvaro.hitchnav.tools.fuel

import studio.calvaro.hitchnav.core.data.DiscountRuleRepository
import studio.calvaro.hitchnav.core.location.GpsFrame

internal suspend fun toggleRuleAndReloadStations(
    repository: DiscountRuleRepository,
    coordinator: FuelVoiceCommandCoordinator,
    fix: GpsFrame?,
    id: String,
    enabled: Boolean,
) {
    // The reload starts only after this suspend call returns; if the call throws, no reload
    // happens.
    repository.toggleRule(id, enabled)
    coordinator.loadStations(
        lat = fix?.latitude,
        lng = fix?.longitude,
    )
}
