/*
 * Queued request holding a mode, route id, title, destination, waypoints, cellular permission and
 * creation time.
 */
package studio.calvaro.hitchnav.tools.nav

data class PendingSignalJob(
    val mode: PendingSignalMode,
    val routeId: String,
    val tripTitle: String,
    val destination: NavWaypoint,
    val waypoints: List<NavWaypoint>,
    val allowCellular: Boolean = true,
    val createdAtMs: Long,
)
