/*
 * Two ways of entering a purchase, each with its display label.
 */
package studio.calvaro.hitchnav.core.data

/** How the user enters bowser purchase data. */
enum class BowserEntryMode(val label: String) {
    LITRES("Litres"),
    TOTAL_COST("Total Cost ($)"),
}
