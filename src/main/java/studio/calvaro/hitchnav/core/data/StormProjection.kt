package studio.calvaro.hitchnav.core.data

/**
 * One point on a storm's forward-projected track.
 *
 * Plain-float lat/lon keeps this DTO free of any geo dependency.
 */
data class StormProjection(
    val minutesAhead: Int,
    val centerLat: Double,
    val centerLon: Double,
    val radiusKm: Double,
    /** Free-text confidence band for this projection; empty when none is known. */
    val confidence: String = "",
)
