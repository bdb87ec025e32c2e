/*
 * Bundles one computed route's path, turn steps, distance, duration and rig assessment.
 * geometryMode defaults to DIRECT_BEARING when isOfflineFallback is set.
 */
package studio.calvaro.hitchnav.tools.nav

data class CalculatedRoute(
    val id: String,
    val label: String,
    val waypoints: List<NavWaypoint>,
    val coordinates: List<Pair<Double, Double>>,
    val steps: List<TurnStep>,
    val totalDistanceKm: Double,
    val estimatedDurationMinutes: Int,
    val assessment: RigRouteAssessment,
    val isOfflineFallback: Boolean = false,
    val geometryMode: RouteGeometryMode = if (isOfflineFallback) RouteGeometryMode.DIRECT_BEARING else RouteGeometryMode.ROAD,
    val viaSummary: String = "",
    val segmentMaxSpeedKmh: List<Int?> = emptyList()
) {
    /**
     * Either flag marks direct-bearing geometry, so an offline fallback counts even if
     * geometryMode was passed as ROAD.
     */
    val isDirectBearing: Boolean get() = geometryMode == RouteGeometryMode.DIRECT_BEARING || isOfflineFallback
}
