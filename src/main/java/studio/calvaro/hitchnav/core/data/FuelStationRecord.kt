/*
 * Turns a persisted fuel station row into the domain FuelStation by merging stored per-grade
 * prices with any active price overrides for that station. Stored prices are applied first, then
 * matching overrides go through the same validation step, so an accepted override replaces the
 * stored price for its grade. The method returns the station together with the set of grades that
 * an override touched.
 */
package studio.calvaro.hitchnav.core.data

/**
 * Persisted fuel station with its facility flags and per-grade prices.
 */
data class FuelStationRecord(
    val id: String,
    val name: String,
    val brand: String,
    val town: String,
    val address: String = "",
    val state: String = "",
    val latitude: Double,
    val longitude: Double,
    /** Facility claims, each paired with whether it has been verified. */
    val hasCaravanAccess: Boolean = false,
    val caravanAccessVerified: Boolean = false,
    val hasHighFlowDiesel: Boolean = false,
    val hfDieselVerified: Boolean = false,
    val hasToilets: Boolean = false,
    val toiletsVerified: Boolean = false,
    /** Nullable prices in cents; null means unknown. */
    val priceDiesel: Double? = null,
    val pricePremiumDiesel: Double? = null,
    val priceUnleaded91: Double? = null,
    val priceE10: Double? = null,
    val pricePremium95: Double? = null,
    val pricePremium98: Double? = null,
    val priceLpg: Double? = null,
    val updatedAt: Long = 0L,
) {
    /**
     * Build the domain station with the effective price overlay applied.
     * Overrides are applied per-grade when [FuelPriceOverrideEntity.isActive];
     * an inactive override is skipped and the stored value stays in effect.
     * Prices outside the accepted range are dropped and reported as suspicious.
     * The second value of the pair holds the grades set by an override.
     */
    fun toDomain(
        activeOverrides: List<FuelPriceOverrideEntity> = emptyList(),
        nowMs: Long = System.currentTimeMillis(),
    ): Pair<FuelStation, Set<FuelType>> {
        // Insertion-ordered, so grades keep the order in which they are applied below.
        val prices = LinkedHashMap<FuelType, Double>()
        // Holds grades whose latest accepted value was out of range; a later valid value for the
        // same grade removes the grade from this set again.
        val suspicious = LinkedHashSet<FuelType>()
        fun applyGradeValue(type: FuelType, cents: Double?) {
            // Missing, NaN and zero prices leave the grade untouched.
            if (cents == null || cents.isNaN() || cents == 0.0) return
            // Example: 455.0 cents lands here, so any earlier price for that grade is dropped
            // instead of kept, and the grade is flagged; 449.9 is accepted.
            if (cents < 0.0 || cents >= 450.0) {
                prices.remove(type)
                suspicious += type
                return
            }
            suspicious.remove(type)
            prices[type] = cents
        }
        // Stored columns are applied first, one per grade, so overrides processed afterwards
        // replace them.
        applyGradeValue(FuelType.DIESEL, priceDiesel)
        applyGradeValue(FuelType.PREMIUM_DIESEL, pricePremiumDiesel)
        applyGradeValue(FuelType.UNLEADED_91, priceUnleaded91)
        applyGradeValue(FuelType.E10, priceE10)
        applyGradeValue(FuelType.PREMIUM_95, pricePremium95)
        applyGradeValue(FuelType.PREMIUM_98, pricePremium98)
        applyGradeValue(FuelType.LPG, priceLpg)
        val overridden = LinkedHashSet<FuelType>()
        // Overrides may reference the station with or without its source prefix.
        val baseId = id.removePrefix("fuel-live-").removePrefix("statutory-")
        activeOverrides
            .filter { it.stationId == id || it.stationId.removePrefix("fuel-live-").removePrefix("statutory-") == baseId }
            .filter { it.isActive(nowMs) }
            .forEach {
                // Overrides are applied in list order, so when several active overrides target one
                // grade, the last valid one sets the price.
                val type = FuelType.fromName(it.fuelType)
                applyGradeValue(type, it.priceCents)
                overridden += type
            }
        return FuelStation(
            id = id, name = name, brand = brand, town = town, address = address,
            state = state, latitude = latitude, longitude = longitude, prices = prices,
            outOfStockFuels = suspicious,
            hasCaravanAccess = hasCaravanAccess, caravanAccessVerified = caravanAccessVerified,
            hasHighFlowDiesel = hasHighFlowDiesel, hfDieselVerified = hfDieselVerified,
            hasToilets = hasToilets, toiletsVerified = toiletsVerified,
            updatedAt = updatedAt,
        ) to overridden
    }
}
