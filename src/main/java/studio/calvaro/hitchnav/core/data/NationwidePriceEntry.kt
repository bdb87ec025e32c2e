/*
 * Maps price keys to values for one id, with an update timestamp.
 */
package studio.calvaro.hitchnav.core.data

data class NationwidePriceEntry(
    val id: String,
    val prices: Map<String, Double>,
    val updatedAt: Long,
)
