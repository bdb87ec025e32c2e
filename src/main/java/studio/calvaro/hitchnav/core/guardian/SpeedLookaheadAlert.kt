package studio.calvaro.hitchnav.core.guardian

/**
 * Result of the lookahead check: the advisory speed, the next speed drop
 * ahead with its distance in meters, and the ids of the matching entries.
 */
data class SpeedLookaheadAlert(
    val advisorySpeedKmh: Int? = null,
    val upcomingSpeedDropKmh: Int? = null,
    val upcomingSpeedDropMeters: Int? = null,
    val advisoryId: Long? = null,
    val upcomingSpeedDropId: Long? = null,
)
