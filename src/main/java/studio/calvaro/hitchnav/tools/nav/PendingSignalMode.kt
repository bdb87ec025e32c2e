/*
 * Tells whether a pending job awaits both the route and the map, or only the map.
 */
package studio.calvaro.hitchnav.tools.nav

enum class PendingSignalMode {
    /** Both the route and the map are pending. */
    CASE_A_ROUTE_AND_MAP,

    /** Only the map is pending. */
    CASE_B_MAP_ONLY,
}
