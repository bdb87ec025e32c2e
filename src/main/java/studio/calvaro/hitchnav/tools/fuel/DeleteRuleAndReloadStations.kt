/*
 * Deletes a discount rule, then has the coordinator reload stations from the current fix.
 */
package studio.calvaro.hitchnav.tools.fuel

import studio.calvaro.hitchnav.core.data.DiscountRuleRepository
import studio.calvaro.hitchnav.core.location.GpsFrame

internal suspend fun deleteRuleAndReloadStations(
    repository: DiscountRuleRepository,
    coordinator: FuelVoiceCommandCoordinator,
    fix: GpsFrame?,
    id: String,
) {
    repository.deleteRule(id)
    // This runs after the delete finishes, and a null fix passes null coordinates.
    coordinator.loadStations(
        lat = fix?.latitude,
        lng = fix?.longitude,
    )
}
