package studio.calvaro.hitchnav.tools.tracer

/**
 * Stats summary on the (trimmed) polyline that will actually be
 * published. Computed by [TrailSharePrep.computeTrailStats].
 */
data class TrailShareStats(
    val distanceMeters: Double,
    val elevationGainMeters: Double,
    val elevationLossMeters: Double,
    val pointCount: Int,
)
