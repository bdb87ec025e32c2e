/*
 * Decides whether the navigation camera should return to following GPS after the user has panned
 * away, using a fixed 10-second idle timeout.
 */
package studio.calvaro.hitchnav.tools.map

/** Map navigation camera behavior (pure helper). */
object NavCameraRecenterPolicy {

    const val MANUAL_PAN_RECENTER_TIMEOUT_MS: Long = 10_000L

    /**
     * When the user has panned the map during navigation, restore ownership to follow-GPS
     * after [MANUAL_PAN_RECENTER_TIMEOUT_MS] with no further manual interaction.
     */
    fun shouldAutoRecenter(
        isNavigating: Boolean,
        followGps: Boolean,
        lastUserPanMs: Long,
        nowMs: Long,
    ): Boolean {
        if (!isNavigating) return false
        // Already following GPS — nothing to restore.
        if (followGps) return false
        // followGps=false but lastUserPanMs=0 means no manual pan history this session.
        // In that case we must NOT auto-recenter; the map was never detached.
        if (lastUserPanMs <= 0L) return false
        // For example, a pan at 5,000 ms with now at 15,000 ms gives 10,000, which meets the
        // timeout and recenters; at 14,999 ms it does not.
        return nowMs - lastUserPanMs >= MANUAL_PAN_RECENTER_TIMEOUT_MS
    }
}
