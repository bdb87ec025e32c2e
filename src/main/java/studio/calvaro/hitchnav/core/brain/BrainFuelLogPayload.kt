/*
 * A spoken fuel fill-up: litres, grade, price per litre and total in dollars, and the town when one
 * was heard. Any part the driver did not say is null.
 */
package studio.calvaro.hitchnav.core.brain

data class BrainFuelLogPayload(
    val litres: Double?,
    val fuelType: String?,
    val pricePerLitreDollars: Double?,
    val totalCostDollars: Double?,
    val town: String?,
)
