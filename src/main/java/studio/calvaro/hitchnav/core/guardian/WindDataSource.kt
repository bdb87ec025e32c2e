/*
 * Tags which source supplied wind data; UNAVAILABLE covers having none.
 */
package studio.calvaro.hitchnav.core.guardian

enum class WindDataSource {
    BOM_AWS_LIVE,
    OPEN_METEO_FORECAST,
    UNAVAILABLE,
}
