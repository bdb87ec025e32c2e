/*
 * Two route geometry choices: following roads or a direct bearing.
 */
package studio.calvaro.hitchnav.tools.nav

enum class RouteGeometryMode {
    ROAD,

    DIRECT_BEARING,
}
