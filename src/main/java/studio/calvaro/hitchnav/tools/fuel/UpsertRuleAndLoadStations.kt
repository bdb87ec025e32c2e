/*
 * Chains a repository write and a coordinator station reload in strict order; a missing fix
 * becomes null latitude and longitude rather than skipping the reload.
 */
package studio.calvaro.hitchnav.tools.fuel

import studio.calvaro.hitchnav.core.data.DiscountRule
import studio.calvaro.hitchnav.core.data.DiscountRuleRepository
import studio.calvaro.hitchnav.core.location.GpsFrame

/**
 * Persists a discount rule, then reloads stations with the current
 * GPS [fix] as the anchor, if there is one.
 */
internal suspend fun upsertRuleAndLoadStations(
    repository: DiscountRuleRepository,
    rule: DiscountRule,
    coordinator: FuelVoiceCommandCoordinator,
    fix: GpsFrame?,
) {
    // If this throws, loadStations is never reached.
    repository.upsertRule(rule)
    coordinator.loadStations(
        lat = fix?.latitude,
        lng = fix?.longitude,
    )
}
