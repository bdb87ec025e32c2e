/*
 * Something on the route ahead that limits the rig (for example a low clearance), with its
 * distance along the route.
 */
package studio.calvaro.hitchnav.core.voice.reasoning

data class UpcomingConstraint(
    val kind: String,
    val title: String,
    val distanceKm: Double,
)
