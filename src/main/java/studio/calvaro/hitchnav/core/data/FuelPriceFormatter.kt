/*
 * Formats fuel prices for display and speech, and ranks fuel stations for one fuel grade.
 * rankStations turns each record into a station with the active overrides applied. It gets a
 * distance when both reference coordinates are given, and a discount for each usable price. It
 * then orders the stations: priced ones first, by net price then distance, and unpriced ones
 * after, by distance. Stations tied at the lowest net price are flagged as cheapest.
 */
package studio.calvaro.hitchnav.core.data

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Pure formatting + ranking helpers for fuel prices.
 */
object FuelPriceFormatter {

    // ── Price formatting ─────────────────────────────────────────────────────

    /** "140.0¢" */
    fun formatCents(cents: Double): String = "%.1f¢".format(Locale.US, cents)

    /** "1 dollar 40" — rounds to whole cents for TTS. */
    fun formatSpokenPrice(cents: Double): String {
        // Any zero or negative value reads as out of stock, including OUT_OF_STOCK_SENTINEL
        // (-1.0).
        if (cents <= 0.0) return "out of stock"
        // Rounding comes before the split, so 139.6 becomes 140, which gives 1 dollar with a
        // remainder of 40.
        val rounded = cents.roundToInt()
        val dollars = rounded / 100
        val remainder = rounded % 100
        return if (dollars > 0) {
            // With a remainder the word stays "dollar" for any amount, so 250 gives "2 dollar 50".
            // An exact multiple of 100 gives "N dollars".
            if (remainder > 0) "$dollars dollar $remainder" else "$dollars dollars"
        } else {
            "$remainder cents"
        }
    }

    // ── Station ranking ───────────────────────────────────────────────────────

    /** Sentinel price value marking a fuel as out of stock. */
    const val OUT_OF_STOCK_SENTINEL = -1.0

    /**
     * Map a list of [FuelStationRecord] + overrides + rules into [RankedFuelStation] entries,
     * sorted by net price ascending with distance as tiebreaker. Out-of-stock and unpriced
     * stations go to the end, sorted by distance.
     *
     * @param records       All fuel station records
     * @param activeOverrides  Crowd-sourced price overrides
     * @param fuelType      The grade to rank by
     * @param activeRules   Active discount rules
     * @param refLat        Optional reference latitude for distance computation
     * @param refLon        Optional reference longitude for distance computation
     * @param nowMs         Epoch milliseconds
     */
    fun rankStations(
        records: List<FuelStationRecord>,
        activeOverrides: List<FuelPriceOverrideEntity>,
        fuelType: FuelType,
        activeRules: List<DiscountRule>,
        refLat: Double? = null,
        refLon: Double? = null,
        nowMs: Long = System.currentTimeMillis(),
    ): List<RankedFuelStation> {
        val ranked = records.map { record ->
            val (station, outOfStock) = record.toDomain(activeOverrides, nowMs)
            // The distance stays null unless both refLat and refLon are given. Null distances sort
            // as Double.MAX_VALUE, after every known distance.
            val distKm = if (refLat != null && refLon != null)
                MapPoiRepository.haversineKm(refLat, refLon, station.latitude, station.longitude)
            else null
            // A price is used only when it exists, is not listed in outOfStockFuels and is above
            // zero. Otherwise rawCents and discount stay null and the station falls into the
            // unpriced group.
            val rawCents = station.prices[fuelType]
                ?.takeIf { !station.outOfStockFuels.contains(fuelType) && it > 0.0 }
            // A blank brand falls back to the station name for the brand lookup.
            val fuelBrand = FuelBrand.fromStation(station.brand.ifBlank { station.name })
            val discount = rawCents?.let {
                FuelDiscountEngine.calculate(it, fuelBrand, fuelType, activeRules, nowMs)
            }
            RankedFuelStation(
                station = station,
                fuelType = fuelType,
                rawPriceCents = rawCents,
                effectivePriceResult = discount,
                distanceKm = distKm,
                hasManualOverride = outOfStock.contains(fuelType),
                updatedAtMs = station.updatedAt,
            )
        }
        // Priced first (sorted by net cents asc), unpriced last (sorted by distance)
        val priced = ranked.filter { it.netPriceCents != null }
            .sortedWith(compareBy({ it.netPriceCents ?: Double.MAX_VALUE }, { it.distanceKm ?: Double.MAX_VALUE }))
        val unpriced = ranked.filter { it.netPriceCents == null }
            .sortedBy { it.distanceKm ?: Double.MAX_VALUE }

        // Mark isCheapest: find the station(s) with the minimum net price
        val minNet = priced.firstOrNull()?.netPriceCents
        // Every priced station within 0.05 cents of the lowest net price is flagged, so near-ties
        // are all marked. For example, with a minimum of 139.98, a station at 140.02 (difference
        // 0.04) is also cheapest. Unpriced stations are never flagged.
        val pricedWithFlags = if (minNet != null) {
            priced.map { it.copy(isCheapest = it.netPriceCents != null && abs(it.netPriceCents!! - minNet) < 0.05) }
        } else priced

        // Priced stations always come before unpriced ones, whatever their distance.
        return pricedWithFlags + unpriced
    }
}
