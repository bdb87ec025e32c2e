package studio.calvaro.hitchnav.tools.tracer

/**
 * Result of projecting a coordinate onto a polyline.
 */
data class PolylineProjectionResult(
    val lat: Double,
    val lon: Double,
    val distanceMeters: Double,
    val segmentIndex: Int,
    val segmentT: Double
)
