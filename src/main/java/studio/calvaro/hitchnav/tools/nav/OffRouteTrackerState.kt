/*
 * Immutable off-route strike count, timestamps and offline flag, defaulting to zero and false.
 */
package studio.calvaro.hitchnav.tools.nav

data class OffRouteTrackerState(
    val strikeCount: Int = 0,
    val firstOffRouteTimestampMs: Long = 0L,
    val lastRerouteTimestampMs: Long = 0L,
    val lastRerouteReturnedOffline: Boolean = false,
)
