/*
 * Groups the four candidate lists that one nearby query returns, each defaulting to empty so only
 * found kinds need passing.
 */
package studio.calvaro.hitchnav.core.guardian

/**
 * Bundled output of one source query: road segments, signs, advisory
 * segments and advisory points near a position.
 */
data class SpeedZoneCandidates(
    val segments: List<SpeedRoadSegment> = emptyList(),
    val signs: List<SpeedSignPoint> = emptyList(),
    val advisorySegments: List<SpeedRoadSegment> = emptyList(),
    val advisoryPoints: List<AdvisoryZonePoint> = emptyList(),
) {
    companion object {
        /**
         * Shared instance with every list empty, usable when nothing is found.
         */
        val EMPTY = SpeedZoneCandidates()
    }
}
