/*
 * Lists the antenna tabs, each with its display label.
 */
package studio.calvaro.hitchnav.tools.antenna

enum class AntennaTab(val label: String) {
    FTA_TV("Free-to-Air TV"),
    VAST("VAST Satellite"),
    STARLINK("StarLink"),
    SATELLITE("Satellite"),
    DIY("DIY"),
}
