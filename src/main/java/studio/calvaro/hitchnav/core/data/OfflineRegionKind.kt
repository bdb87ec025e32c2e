/*
 * What an offline region covers; refresh handles route corridors separately.
 */
package studio.calvaro.hitchnav.core.data

enum class OfflineRegionKind {
    STATE,
    ROUTE_CORRIDOR,
    LOCAL_RADIUS,
}
