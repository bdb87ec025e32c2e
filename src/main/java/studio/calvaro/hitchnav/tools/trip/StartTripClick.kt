/*
 * Starts navigation for a saved trip only when it has two or more waypoints; otherwise it sets a
 * banner message.
 */
package studio.calvaro.hitchnav.tools.trip

import androidx.compose.runtime.MutableState
import studio.calvaro.hitchnav.core.data.SavedTripRecord
import studio.calvaro.hitchnav.tools.nav.NavWaypoint

class StartTripClick(
    private val waypoints: List<NavWaypoint>,
    private val onStartTripNavigation: (List<NavWaypoint>, String) -> Unit,
    private val trip: SavedTripRecord,
    private val bannerText: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Zero or one waypoint takes the banner branch, so the callback never gets fewer than two.
        if (waypoints.size >= 2) {
            onStartTripNavigation(waypoints, trip.title)
        } else {
            bannerText.value = "This trip needs at least 2 stops to start."
        }
    }
}
