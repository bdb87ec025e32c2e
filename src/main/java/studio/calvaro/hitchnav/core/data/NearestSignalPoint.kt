package studio.calvaro.hitchnav.core.data

/**
 * Nearest approximate mobile reception (from [CoverageRepository]),
 * not necessarily your mapped “nearest town” target.
 *
 * Distance is straight-line to the target point of the coverage cell.
 */
data class NearestSignalPoint(
    val carrierLabel: String,
    /** Straight-line distance in km (coverage cell or town fallback). */
    val distanceKm: Double,
    val compassDirection: String,
    val towardPlace: String,
    /** Coordinates of the target point (coverage cell or town). */
    val targetLat: Double,
    val targetLon: Double,
    /** True when this point came from [CoverageRepository]; false when falling back to nearest hospital. */
    val fromCoverageDb: Boolean,
)
