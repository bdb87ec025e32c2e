/*
 * Holds one sampled route position, its road bearing and expected arrival time.
 */
package studio.calvaro.hitchnav.core.guardian

data class RouteSamplePoint(
    val lat: Double,
    val lon: Double,
    val roadBearingDeg: Double,
    val etaEpochMs: Long,
    val distanceFromStartKm: Double = 0.0,
    val state: String? = null
)
