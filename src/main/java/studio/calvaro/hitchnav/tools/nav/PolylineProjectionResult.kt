/*
 * Describes a point projected onto a polyline: the segment index, distance, projected coordinates,
 * segment bearing and cumulative distance.
 */
package studio.calvaro.hitchnav.tools.nav

data class PolylineProjectionResult(
    val segmentIndex: Int,
    val distanceMeters: Double,
    val projectedLat: Double,
    val projectedLon: Double,
    val segmentBearingDeg: Double,
    val cumulativeDistanceMeters: Double,
)
