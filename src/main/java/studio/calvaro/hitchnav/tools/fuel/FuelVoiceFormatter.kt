/*
 * Builds the spoken replies for fuel voice requests. The find-fuel reply takes the caller's ranked
 * station list and names the first station that has a net price. The price-update reply confirms a
 * manual price. Both speak prices through FuelPriceFormatter.formatSpokenPrice, and spokenDiscount
 * turns each applied discount rule into a short phrase.
 */
package studio.calvaro.hitchnav.tools.fuel

import studio.calvaro.hitchnav.core.data.DiscountRule
import studio.calvaro.hitchnav.core.data.DiscountType
import studio.calvaro.hitchnav.core.data.FuelPriceFormatter
import studio.calvaro.hitchnav.core.data.FuelType
import studio.calvaro.hitchnav.core.data.RankedFuelStation

object FuelVoiceFormatter {
    fun formatFindFuelReply(
        ranked: List<RankedFuelStation>,
        fuelType: FuelType,
        town: String?,
    ): String {
        // A null or blank town falls back to "nearby", so the sentence reads either "near X" or
        // "nearby".
        val locationPhrase = town?.takeIf { it.isNotBlank() }?.let { "near $it" } ?: "nearby"
        if (ranked.isEmpty()) {
            return "I couldn't find any fuel stations $locationPhrase in your offline list."
        }
        // The ranking order is kept: the first priced entry is chosen, not the lowest price, so
        // the caller's ranking decides which station is called cheapest.
        val cheapest = ranked.firstOrNull { it.netPriceCents != null }
        if (cheapest == null) {
            val first = ranked.first()
            // The distance is rounded to whole kilometres, so 3.6 becomes " about 4 km away". A
            // null distance drops the phrase.
            val distancePhrase = first.distanceKm?.let { km ->
                String.format(java.util.Locale.US, " about %.0f km away", km)
            } ?: ""
            return "Found ${ranked.size} servos $locationPhrase. Closest is ${first.station.name}$distancePhrase, with no live price yet."
        }
        val priceCents = cheapest.netPriceCents ?: return "Found ${ranked.size} servos $locationPhrase."
        val fuelLabel = fuelType.shortLabel.lowercase()
        val priceSpoken = FuelPriceFormatter.formatSpokenPrice(priceCents)
        // Discount wording appears only when the total saving exceeds 0.05. Matching phrases from
        // several rules are spoken once. An empty rule list joins to a blank string, which becomes
        // " after your discount".
        val discountPhrase = cheapest.effectivePriceResult?.appliedRules.orEmpty()
            .takeIf { (cheapest.effectivePriceResult?.totalSavedCents ?: 0.0) > 0.05 }
            ?.map { rule -> spokenDiscount(rule) }
            ?.distinct()
            ?.joinToString(" and ")
            ?.let { if (it.isBlank()) " after your discount" else " with your $it" }
            ?: ""
        val suburb = cheapest.station.town?.takeIf { it.isNotBlank() }?.let { " in $it" } ?: ""
        return "Cheapest $fuelLabel $locationPhrase is ${cheapest.station.name}$suburb at $priceSpoken$discountPhrase."
    }

    fun formatUpdatePriceReply(
        stationName: String,
        fuelType: FuelType,
        priceCents: Double,
    ): String {
        val priceSpoken = FuelPriceFormatter.formatSpokenPrice(priceCents)
        val fuelLabel = fuelType.shortLabel.lowercase()
        return "Updated $fuelLabel at $stationName to $priceSpoken for 24 hours."
    }

    /**
     * The US locale keeps number output the same on every device. For example, CentsPerLitre 4.0
     * gives "4 cents a litre off". A PriceCap is always spoken as "Fuel Lock", whatever its cap
     * value.
     */
    internal fun spokenDiscount(rule: DiscountRule): String =
        when (val type = rule.discountType) {
            is DiscountType.CentsPerLitre -> "${String.format(java.util.Locale.US, "%.0f", type.cents)} cents a litre off"
            is DiscountType.Percentage -> "${String.format(java.util.Locale.US, "%.0f", type.percent)} percent off"
            is DiscountType.PriceCap -> "Fuel Lock"
        }
}
