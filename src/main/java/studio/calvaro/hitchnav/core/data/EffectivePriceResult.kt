/*
 * Holds the result of applying discount rules to one raw price. The derived labels follow the
 * order of the applied rules.
 */
package studio.calvaro.hitchnav.core.data

data class EffectivePriceResult(
    val rawPriceCents: Double,
    val effectivePriceCents: Double,
    val totalSavedCents: Double,
    val appliedRules: List<DiscountRule>,
) {
    /**
     * The 0.001-cent threshold ignores floating-point leftovers, so a near-zero saving does not
     * count as a discount.
     */
    val hasDiscount: Boolean
        get() = totalSavedCents > 0.001 && appliedRules.isNotEmpty()

    val appliedRuleLabels: List<String>
        get() = appliedRules.map { it.label }
    val activeDiscountChips: List<String>
        get() = appliedRules.map { it.shortChipLabel }

    val activeDiscountSummary: String
        get() = activeDiscountChips.joinToString(" + ")
}
