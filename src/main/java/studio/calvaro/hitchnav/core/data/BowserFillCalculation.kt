/*
 * Either computed fill values or an error; valid only with no error and positive litres.
 */
package studio.calvaro.hitchnav.core.data

/** Result of [BowserFillCalculator.computeFill]. */
data class BowserFillCalculation(
    val litres: Double? = null,
    val totalCostDollars: Double? = null,
    val effectivePriceCents: Double? = null,
    val errorMessage: String? = null,
) {
    fun isValid(): Boolean = errorMessage == null && litres != null && litres > 0.0
}
