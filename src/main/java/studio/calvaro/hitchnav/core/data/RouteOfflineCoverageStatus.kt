/*
 * Three grades, from every corridor covered down to none covered.
 */
package studio.calvaro.hitchnav.core.data

/** Offline coverage of a route's corridors. */
enum class RouteOfflineCoverageStatus {
    FULLY_COVERED,
    PARTIAL,
    NONE
}
