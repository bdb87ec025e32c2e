/*
 * Lists the map layers, each with a full label, a compact label and a flag for whether it is
 * enabled by default.
 */
package studio.calvaro.hitchnav.core.data

enum class MapLayerKind(
    val label: String,
    val shortLabel: String,
    val defaultEnabled: Boolean,
) {
    /**
     * FUEL and CAMPS are the only entries whose defaultEnabled is true.
     */
    FUEL(label = "Fuel Stations", shortLabel = "FUEL", defaultEnabled = true),
    DUMP_WATER(label = "Dump & Water", shortLabel = "DUMP/H2O", defaultEnabled = false),
    CAMPS(label = "Camps & Stops", shortLabel = "CAMPS", defaultEnabled = true),
    HAZARDS(label = "Road Hazards", shortLabel = "HAZARDS", defaultEnabled = false),
    EV_CHARGERS(label = "EV Chargers", shortLabel = "EV", defaultEnabled = false),
    SUPPLIES(label = "Supplies", shortLabel = "SUPPLIES", defaultEnabled = false),
}
