package studio.calvaro.hitchnav.core.guardian

/**
 * One road segment with a speed limit. [points] holds the segment's
 * geometry as (lat, lon) pairs.
 */
data class SpeedRoadSegment(
    val id: Long,
    val speedKmh: Int,
    val isOneWay: Boolean,
    val points: List<Pair<Double, Double>>,
    val isSchoolZone: Boolean = false,
    /** When true, the segment is a fallback rather than real road geometry. */
    val isFallback: Boolean = false,
)
