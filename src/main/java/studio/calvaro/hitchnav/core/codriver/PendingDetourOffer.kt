/*
 * Holds one detour offer, which expires 20,000 ms after offeredAtMs unless told otherwise.
 */
package studio.calvaro.hitchnav.core.codriver

data class PendingDetourOffer(
    val id: String,
    val title: String,
    val subtitle: String,
    val lat: Double,
    val lon: Double,
    val offeredAtMs: Long,
    val expiresAtMs: Long = offeredAtMs + 20_000,
) {
}
