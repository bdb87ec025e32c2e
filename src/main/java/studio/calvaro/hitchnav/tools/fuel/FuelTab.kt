/*
 * Names the fuel screen's three tabs, each with its upper-case display label.
 */
package studio.calvaro.hitchnav.tools.fuel

enum class FuelTab(val label: String) {
    PRICES("FUEL PRICES"),
    DISCOUNTS("DISCOUNTS"),
    LOGBOOK("LOG BOOK"),
}
