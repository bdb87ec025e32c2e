/*
 * Groups fetched price entries for one fuel type with their fetch time.
 */
package studio.calvaro.hitchnav.core.data

data class CompactFuelPricesResponse(
    val fetchedAt: Long,
    val fuelType: FuelType,
    val prices: List<CompactFuelPriceEntry>,
)
