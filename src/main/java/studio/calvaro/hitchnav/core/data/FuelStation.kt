/*
 * Describes one station: its listing text, coordinates, per-fuel prices and facility flags.
 * Out-of-stock fuels are kept as a separate set, so a fuel can carry a price and still be reported
 * unavailable.
 */
package studio.calvaro.hitchnav.core.data

data class FuelStation(
    val id: String,
    val name: String,
    val brand: String,
    val town: String,
    val address: String = "",
    val state: String = "",
    val latitude: Double,
    val longitude: Double,
    val prices: Map<FuelType, Double>,
    val outOfStockFuels: Set<FuelType> = emptySet(),
    val hasCaravanAccess: Boolean = false,
    val caravanAccessVerified: Boolean = false,
    val hasHighFlowDiesel: Boolean = false,
    val hfDieselVerified: Boolean = false,
    val hasToilets: Boolean = false,
    val toiletsVerified: Boolean = false,
    val updatedAt: Long = 0L
) {
    /**
     * Each verified facility needs both of its flags, so hasCaravanAccess true with
     * caravanAccessVerified false yields false.
     */
    val hasVerifiedCaravanAccess: Boolean
        get() = hasCaravanAccess && caravanAccessVerified

    val hasVerifiedHighFlowDiesel: Boolean
        get() = hasHighFlowDiesel && hfDieselVerified

    val hasVerifiedToilets: Boolean
        get() = hasToilets && toiletsVerified

    fun isOutOfFuel(fuelType: FuelType): Boolean = fuelType in outOfStockFuels
}
