package studio.calvaro.hitchnav.tools.tracer

/**
 * A walking route: its points, its steps and its total length in metres.
 */
data class FootpathRouteResult(
    val points: List<TracerPoint>,
    val steps: List<FootpathStep>,
    val totalDistanceMeters: Double
)
