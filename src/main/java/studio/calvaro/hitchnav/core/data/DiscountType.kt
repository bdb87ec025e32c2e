/*
 * A closed set of discount kinds, each holding one number. typeName and numericValue flatten a
 * kind into a name and a value. fromData rebuilds the kind from that pair, so the two directions
 * round-trip.
 */
package studio.calvaro.hitchnav.core.data

import java.util.Locale

sealed class DiscountType {
    data class CentsPerLitre(
        val cents: Double,
    ) : DiscountType()

    data class Percentage(
        val percent: Double,
    ) : DiscountType()

    data class PriceCap(
        val maxPriceCents: Double,
    ) : DiscountType()

    val typeName: String
        get() = when (this) {
            is CentsPerLitre -> TYPE_CENTS_PER_LITRE
            is PriceCap -> TYPE_PRICE_CAP
            is Percentage -> TYPE_PERCENTAGE
        }

    /**
     * What the number means depends on the kind: cents off, a cap in cents, or a percent.
     */
    val numericValue: Double
        get() = when (val d = this) {
            is CentsPerLitre -> d.cents
            is PriceCap -> d.maxPriceCents
            is Percentage -> d.percent
        }

    companion object {
        const val TYPE_CENTS_PER_LITRE = "CENTS_PER_LITRE"
        const val TYPE_PERCENTAGE = "PERCENTAGE"
        const val TYPE_PRICE_CAP = "PRICE_CAP"

        /** Unknown type names fall back to [CentsPerLitre]. */
        fun fromData(typeName: String, value: Double): DiscountType = when (typeName.trim().uppercase(Locale.ROOT)) {
            // The name is trimmed and upper-cased before matching, so " price_cap" maps to
            // PriceCap.
            TYPE_PRICE_CAP -> PriceCap(value)
            TYPE_PERCENTAGE -> Percentage(value)
            else -> CentsPerLitre(value)
        }
    }
}
