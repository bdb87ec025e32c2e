/*
 * Three alert action levels, from information only up to route hazard.
 */
package studio.calvaro.hitchnav.core.guardian

enum class AlertActionLevel {
    INFO_ONLY,
    ADVISORY_CHECK_ROADS,
    ROUTE_HAZARD,
}
