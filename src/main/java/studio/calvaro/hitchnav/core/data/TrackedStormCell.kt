/*
 * Holds one tracked storm cell as an immutable snapshot: the product and station that reported it,
 * its center and outline, its severity, its speed and heading, and its projected path.
 */
package studio.calvaro.hitchnav.core.data

/**
 * As a data class, equality and copy() cover every field, including the polygon and projection
 * lists.
 */
data class TrackedStormCell(
    val id: String,
    val sourceProductId: String,
    val stationName: String,
    val state: String,
    val rangeKm: Double,
    // Current position
    val centerLat: Double,
    val centerLon: Double,
    val polygon: List<GeoPoint> = emptyList(),
    val approxRadiusKm: Double,
    // Severity
    val maxRank: Int,
    val tier: String,
    // Kinematics
    val speedKmh: Double,
    val headingDeg: Double,
    val isQuasiStationary: Boolean = false,
    // Bookkeeping
    val framesTracked: Int = 3,
    val firstSeenUtc: String = "",
    val lastSeenUtc: String = "",
    val projections: List<StormProjection> = emptyList()
)
