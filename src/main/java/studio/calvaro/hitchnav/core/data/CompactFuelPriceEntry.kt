/*
 * Holds one fuel price, in cents, with its id and update time.
 */
package studio.calvaro.hitchnav.core.data

data class CompactFuelPriceEntry(
    val id: String,
    val priceCents: Double,
    val updatedAt: Long,
)
