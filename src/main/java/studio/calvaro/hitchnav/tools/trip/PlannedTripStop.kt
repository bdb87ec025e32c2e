/*
 * Describes one stop of a planned trip and converts it into a NavWaypoint that keeps the same id.
 */
package studio.calvaro.hitchnav.tools.trip

import java.util.UUID

import studio.calvaro.hitchnav.tools.nav.NavWaypoint

/**
 * A new random UUID becomes the id unless one is passed, and copy() keeps the existing id.
 */
data class PlannedTripStop(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val subtitle: String = "",
    val latitude: Double,
    val longitude: Double,
    val stopType: String = "Stop",
) {
    /**
     * stopType is dropped, and all other fields carry over unchanged.
     */
    fun toNavWaypoint(): NavWaypoint = NavWaypoint(
        id = id,
        name = name,
        subtitle = subtitle,
        latitude = latitude,
        longitude = longitude,
    )
}
