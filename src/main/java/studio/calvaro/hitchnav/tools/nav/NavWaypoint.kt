/*
 * Immutable named map point with an id, an optional subtitle and coordinates.
 */
package studio.calvaro.hitchnav.tools.nav

data class NavWaypoint(
    val id: String,
    val name: String,
    val subtitle: String = "",
    val latitude: Double,
    val longitude: Double
)
