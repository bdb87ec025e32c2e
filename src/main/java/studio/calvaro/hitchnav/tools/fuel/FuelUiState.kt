package studio.calvaro.hitchnav.tools.fuel

import studio.calvaro.hitchnav.core.data.FuelType

/**
 * User-selectable grade rows on the Fuel list.
 */
val FUEL_SELECTOR_TYPES: List<FuelType> = listOf(
    FuelType.UNLEADED_91,
    FuelType.E10,
    FuelType.DIESEL,
    FuelType.PREMIUM_98,
    FuelType.LPG,
)
