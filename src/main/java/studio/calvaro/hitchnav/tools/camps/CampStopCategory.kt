/*
 * Enumerates camp stop categories, each with a full label and a shorter label, with ALL sitting
 * alongside the specific categories.
 */
package studio.calvaro.hitchnav.tools.camps

enum class CampStopCategory(val label: String, val shortLabel: String) {
    SLEEP_SPOTS("Camps & Overnight", "Camps"),
    REST_AREAS("Overnight Rests", "Overnight"),
    ROADSIDE_STOPS("Roadside Stops", "Roadside Stops"),
    WATER("Drinking Water", "Water"),
    DUMP_POINTS("Dump Points", "Dump"),
    SERVICES("Shops & Services", "Services"),
    ALL("All Stops", "All")
}
