/*
 * Picks the lowest per-litre price that a set of discount rules can give at one station. It first
 * keeps only rules that are enabled, unexpired and match the brand and fuel type. It then builds
 * candidate scenarios: all stackable cents and percentage rules together, each non-stackable one
 * alone, and each price cap alone. The cheapest scenario wins, and a winner that saves nothing is
 * reported as the raw price with no rules applied.
 */
package studio.calvaro.hitchnav.core.data

/**
 * Pure calculation engine for fuel discount scenarios.
 *
 * Compares the discount scenarios and returns the cheapest application.
 * No Android dependencies.
 */
object FuelDiscountEngine {

    /**
     * The ceiling on what a single price-cap rule can take off the price, in the same cents units
     * as the raw price.
     */
    const val MAX_FUEL_LOCK_SAVING_CENTS: Double = 25.0

    private val PARTNER_CENTS_EXCLUDED_FUELS = setOf(FuelType.LPG)

    fun calculate(
        rawPriceCents: Double,
        stationBrand: FuelBrand,
        activeFuelType: FuelType,
        activeRules: List<DiscountRule>,
        nowMs: Long = System.currentTimeMillis(),
    ): EffectivePriceResult {
        // Returns early for a non-positive price or an empty rule list. The effective price is
        // floored at zero, while the raw price is passed back unchanged.
        if (rawPriceCents <= 0.0 || activeRules.isEmpty()) {
            return EffectivePriceResult(rawPriceCents, maxOf(0.0, rawPriceCents), 0.0, emptyList())
        }

        // A rule with an empty brand set or fuel-type set matches every station or every fuel.
        val applicable = activeRules.filter { rule ->
            rule.isEnabled &&
                !rule.isExpired(nowMs) &&
                (rule.applicableBrands.isEmpty() || stationBrand in rule.applicableBrands) &&
                (rule.applicableFuelTypes.isEmpty() || activeFuelType in rule.applicableFuelTypes) &&
                (!rule.isPartnerCentsOffer || activeFuelType !in PARTNER_CENTS_EXCLUDED_FUELS)
        }

        if (applicable.isEmpty()) {
            return EffectivePriceResult(rawPriceCents, rawPriceCents, 0.0, emptyList())
        }

        // Split by DiscountType
        val centsRules = applicable.filter { it.discountType !is DiscountType.PriceCap }
        val priceCapRules = applicable.filter { it.discountType is DiscountType.PriceCap }

        val scenarios = mutableListOf<EffectivePriceResult>()

        // Scenario A: stackable cents/percentage rules — applied together
        val stackable = centsRules.filter { it.canStackWithOtherDiscounts }
        if (stackable.isNotEmpty()) {
            scenarios.add(centsScenario(rawPriceCents, stackable))
        }

        // Scenario B: each non-stackable cents/percentage rule individually
        centsRules.filter { !it.canStackWithOtherDiscounts }.forEach { rule ->
            scenarios.add(centsScenario(rawPriceCents, listOf(rule)))
        }

        // Scenario C: each price-cap/fuel-lock rule — only saves when cap is below raw price
        priceCapRules.forEach { rule ->
            scenarios.add(lockScenario(rawPriceCents, rule))
        }

        // A tie on effective price goes to the larger saving, then to the scenario with fewer
        // applied rules.
        return scenarios
            .minWithOrNull(
                compareBy<EffectivePriceResult> { it.effectivePriceCents }
                    .thenByDescending { it.totalSavedCents }
                    .thenBy { it.appliedRules.size },
            )
            ?.let { best ->
                // Never show a zero-saving scenario as a discount
                if (best.totalSavedCents <= 0.001) {
                    EffectivePriceResult(rawPriceCents, rawPriceCents, 0.0, emptyList())
                } else {
                    best
                }
            }
            ?: EffectivePriceResult(rawPriceCents, rawPriceCents, 0.0, emptyList())
    }

    /**
     * Each percentage is taken from the raw price rather than compounding, and fixed cents are
     * subtracted afterwards. For a raw price of 200 with 5% and 10% rules plus a 4-cent rule, the
     * result is 200 − 10 − 20 − 4 = 166, a saving of 34. The result is clamped at zero.
     */
    private fun centsScenario(
        rawPriceCents: Double,
        rules: List<DiscountRule>,
    ): EffectivePriceResult {
        if (rules.isEmpty()) return EffectivePriceResult(rawPriceCents, rawPriceCents, 0.0, emptyList())

        var effective = rawPriceCents
        // Percentage rules: apply all percentages to raw price (stacking percentages together)
        for (rule in rules.filter { it.discountType is DiscountType.Percentage }) {
            val pct = (rule.discountType as DiscountType.Percentage).percent
            effective -= rawPriceCents * (pct / 100.0)
        }
        // Cents rules: subtract fixed amounts
        for (rule in rules.filter { it.discountType is DiscountType.CentsPerLitre }) {
            val cents = (rule.discountType as DiscountType.CentsPerLitre).cents
            effective -= cents
        }
        effective = maxOf(0.0, effective)
        val saved = (rawPriceCents - effective).coerceAtLeast(0.0)
        return EffectivePriceResult(rawPriceCents, effective, saved, rules)
    }

    /**
     * A cap saves the gap between the raw price and the cap, never below zero and never more than
     * MAX_FUEL_LOCK_SAVING_CENTS. With a raw price of 180 and a cap of 150, the gap of 30 is cut
     * to 25, giving 155. With a cap of 190 the saving is 0, and calculate reports no discount if
     * that scenario is chosen.
     */
    private fun lockScenario(
        rawPriceCents: Double,
        rule: DiscountRule,
    ): EffectivePriceResult {
        val dt = rule.discountType as? DiscountType.PriceCap
            ?: return EffectivePriceResult(rawPriceCents, rawPriceCents, 0.0, emptyList())

        val maxCappedSaving = (rawPriceCents - dt.maxPriceCents).coerceAtLeast(0.0)
        val savedCents = minOf(maxCappedSaving, MAX_FUEL_LOCK_SAVING_CENTS)
        val effective = (rawPriceCents - savedCents).coerceIn(0.0, rawPriceCents)
        val saved = (rawPriceCents - effective).coerceAtLeast(0.0)
        return EffectivePriceResult(rawPriceCents, effective, saved, listOf(rule))
    }
}
