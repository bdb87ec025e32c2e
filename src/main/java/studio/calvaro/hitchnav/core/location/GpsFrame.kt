package studio.calvaro.hitchnav.core.location

/**
 * Single GPS sample.
 *
 * `heading` is the GPS-derived bearing in degrees, or NaN when the fix
 * carries no bearing.
 */
data class GpsFrame(
    val latitude: Double,
    val longitude: Double,
    val speedKmh: Double,
    val heading: Double,
    val timestamp: Long = System.currentTimeMillis(),
    val accuracyMeters: Double = 5.0,
    val altitudeMeters: Double? = null
)
