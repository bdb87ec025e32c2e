/*
 * Turns a bowser purchase into litres, dollar total and effective cents per litre, or returns an
 * error message when required input is missing.
 */
package studio.calvaro.hitchnav.core.data

/**
 * Derives fill volume and cost from a bowser purchase using the station’s **live** \$/L
 * (or a manual override when live price is missing).
 */
object BowserFillCalculator {
    fun computeFill(
        mode: BowserEntryMode,
        litresInput: Double?,
        totalCostDollarsInput: Double?,
        liveStationPriceCents: Double?,
        discountCentsPerLitre: Double = 0.0,
        manualPriceCents: Double? = null,
    ): BowserFillCalculation {
        // Negative or non-finite discounts become zero.
        val discount = discountCentsPerLitre.takeIf { it.isFinite() && it >= 0 } ?: 0.0
        // The manual price is used only when the live price is absent or not positive and finite.
        val listedLitre = liveStationPriceCents?.takeIf { it.isFinite() && it > 0 }
            ?: manualPriceCents?.takeIf { it.isFinite() && it > 0 }
        // Floored at 1 ¢/L so a large discount cannot zero the divisor; 190 less 5 gives 185.
        val effectiveLitre = listedLitre?.let { (it - discount).coerceAtLeast(1.0) }

        return when (mode) {
            BowserEntryMode.LITRES -> {
                val litres = litresInput?.takeIf { it.isFinite() && it > 0 }
                    ?: return BowserFillCalculation(errorMessage = "Enter litres pumped.")
                // A typed total is kept as given; otherwise 40 L at 185 ¢/L gives 74.0 dollars.
                val totalCost = totalCostDollarsInput?.takeIf { it.isFinite() && it > 0 }
                    ?: effectiveLitre?.let { litres * it / 100.0 }
                // With no price, the rate is back-solved from the total; with neither, both stay
                // null yet the result is valid.
                val pricePerLitre = effectiveLitre ?: totalCost?.let { it / litres * 100.0 }
                BowserFillCalculation(
                    litres = litres,
                    totalCostDollars = totalCost,
                    effectivePriceCents = pricePerLitre,
                )
            }
            BowserEntryMode.TOTAL_COST -> {
                val totalCost = totalCostDollarsInput?.takeIf { it.isFinite() && it > 0 }
                    ?: return BowserFillCalculation(errorMessage = "Enter total bowser cost (\$).")
                val pricePerLitre = effectiveLitre
                    ?: return BowserFillCalculation(
                        totalCostDollars = totalCost,
                        errorMessage = "No live station price — enter bowser ¢/L or switch to Litres.",
                    )
                // 74 dollars at 185 ¢/L gives 7400 / 185 = 40 litres.
                val litres = totalCost * 100.0 / pricePerLitre
                BowserFillCalculation(
                    litres = litres,
                    totalCostDollars = totalCost,
                    effectivePriceCents = pricePerLitre,
                )
            }
        }
    }
}
