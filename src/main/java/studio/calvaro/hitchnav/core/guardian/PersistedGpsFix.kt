/*
 * A latitude/longitude fix paired with the millisecond timestamp it was taken.
 */
package studio.calvaro.hitchnav.core.guardian

data class PersistedGpsFix(
    val lat: Double,
    val lon: Double,
    val timestampMs: Long,
)
