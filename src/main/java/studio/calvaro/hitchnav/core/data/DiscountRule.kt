/*
 * Models one fuel discount and builds its display strings from the kind of discount. An empty
 * brand set or fuel set means the rule applies everywhere. Expiry is checked against a clock value
 * the caller supplies, or the current time by default.
 */
package studio.calvaro.hitchnav.core.data

import java.util.Locale

data class DiscountRule(
    val id: String,
    val label: String,
    val discountType: DiscountType,
    val isEnabled: Boolean = true,
    val applicableBrands: Set<FuelBrand> = emptySet(),
    val applicableFuelTypes: Set<FuelType> = emptySet(),
    val expiresAtEpochMs: Long? = null,
    val canStackWithOtherDiscounts: Boolean = false,
) {
    fun isExpired(nowMs: Long = System.currentTimeMillis()): Boolean {
        // A null expiry never expires. An expiry equal to now already counts as expired.
        return expiresAtEpochMs != null && expiresAtEpochMs <= nowMs
    }

    /**
     * True only for cents-per-litre rules that are limited to at least one brand.
     */
    val isPartnerCentsOffer: Boolean
        get() = discountType is DiscountType.CentsPerLitre && applicableBrands.isNotEmpty()

    /**
     * Rounds to whole units, so cents 4.6 gives "5c off". Locale.US keeps the output the same
     * whatever the device locale is.
     */
    val shortChipLabel: String
        get() = when (val c = discountType) {
            is DiscountType.CentsPerLitre -> "${"%.0f".format(Locale.US, c.cents)}c off"
            is DiscountType.PriceCap -> "Fuel Lock"
            is DiscountType.Percentage -> "${"%.0f".format(Locale.US, c.percent)}% off"
        }

    /**
     * Shows one decimal place, so a cap of 189.94 gives "Cap at 189.9¢/L".
     */
    val displayValue: String
        get() = when (val c = discountType) {
            is DiscountType.CentsPerLitre -> "${"%.1f".format(Locale.US, c.cents)}¢/L off"
            is DiscountType.PriceCap -> "Cap at ${"%.1f".format(Locale.US, c.maxPriceCents)}¢/L"
            is DiscountType.Percentage -> "${"%.1f".format(Locale.US, c.percent)}% off"
        }

    val brandScopeSummary: String
        get() = if (applicableBrands.isEmpty()) {
            "All Stations"
        } else {
            // Names are joined in the set's iteration order.
            applicableBrands.joinToString(", ") { it.displayName }
        }

    val fuelScopeSummary: String
        get() = if (applicableFuelTypes.isEmpty()) {
            "All Fuels"
        } else {
            applicableFuelTypes.joinToString(", ") { it.shortLabel }
        }
}
