/*
 * Kinds of pins a user can create, each with its display label.
 */
package studio.calvaro.hitchnav.tools.map

enum class NewPinKind(val label: String) {
    HAZARD("Road Hazard"),
    CAMP("Camp / Rest"),
    DUMP_WATER("Water / Dump"),
}
