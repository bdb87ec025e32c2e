package studio.calvaro.hitchnav.core.location

/**
 * Snapshot of the last known GPS state.
 *
 * @param status         Coarse lock status.
 * @param satellitesUsed Satellites actually contributing to the fix (null =
 *                       unavailable).
 * @param satellitesInView  Total satellites seen, used or not.
 * @param lastFix        Most recent position sample; null before first lock.
 */
data class GpsTelemetrySnapshot(
    val status: GpsFixStatus = GpsFixStatus.SEARCHING,
    val satellitesUsed: Int? = null,
    val satellitesInView: Int = 0,
    val lastFix: GpsFrame? = null
)
