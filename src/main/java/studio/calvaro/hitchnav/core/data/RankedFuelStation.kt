package studio.calvaro.hitchnav.core.data

/**
 * A fuel station with its price for a specific fuel type.
 *
 * @param station          the source station row.
 * @param fuelType         which fuel this quote is for.
 * @param rawPriceCents    the raw price in cents, or null when the station
 *                         has no price for this fuel type.
 * @param effectivePriceResult full price breakdown, or null. When non-null,
 *                         [netPriceCents] equals
 *                         [EffectivePriceResult.effectivePriceCents].
 * @param distanceKm        distance from the user, or null when unknown.
 * @param isCheapest        true for the cheapest quote of its fuel type.
 * @param hasManualOverride true when the price was set manually.
 * @param updatedAtMs       when the price was last updated; defaults to the
 *                          station's update time.
 */
data class RankedFuelStation(
    val station: FuelStation,
    val fuelType: FuelType,
    val rawPriceCents: Double?,
    val effectivePriceResult: EffectivePriceResult?,
    val distanceKm: Double?,
    val isCheapest: Boolean = false,
    val hasManualOverride: Boolean = false,
    val updatedAtMs: Long = station.updatedAt,
) {
    /** Effective price in cents when available, otherwise the raw price. */
    val netPriceCents: Double? get() = effectivePriceResult?.effectivePriceCents ?: rawPriceCents
}
