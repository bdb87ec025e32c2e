/*
 * Holds a reusable discount preset and turns it into a concrete DiscountRule once the user
 * supplies a value, fuel types and optionally an expiry.
 */
package studio.calvaro.hitchnav.core.data

data class DiscountPresetTemplate(
    val templateId: String,
    val name: String,
    val description: String,
    val defaultDiscountMechanism: String, // e.g. "CENTS_PER_LITRE" or "PRICE_CAP"
    val defaultBrands: Set<FuelBrand>,
    val defaultCanStack: Boolean,
    val defaultValidityDays: Int? = null,
    val promptHint: String
) {
    /**
     * The expiry default is computed at call time from defaultValidityDays; for example, 28 days
     * becomes now plus 2,419,200,000 ms, and null days give no expiry.
     */
    fun toDiscountRule(
        customLabel: String = name,
        configuredValue: Double,
        activeFuelTypes: Set<FuelType> = emptySet(),
        expiresAtEpochMs: Long? = defaultValidityDays?.let { System.currentTimeMillis() + it * 24L * 60L * 60L * 1000L }
    ): DiscountRule {
        return DiscountRule(
            id = "rule_${System.currentTimeMillis()}_${(1000..9999).random()}",
            label = customLabel.ifBlank { name },
            discountType = DiscountType.fromData(defaultDiscountMechanism, configuredValue),
            applicableFuelTypes = activeFuelTypes,
            isEnabled = true,
            applicableBrands = defaultBrands,
            expiresAtEpochMs = expiresAtEpochMs,
            canStackWithOtherDiscounts = defaultCanStack
        )
    }
}
