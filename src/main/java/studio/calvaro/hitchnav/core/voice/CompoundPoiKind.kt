/*
 * Lists the kinds of place a compound voice target can name. Each kind is tied to the map layer it
 * is searched on, the concept names it depends on, and the noun spoken for it. Several kinds share
 * a layer, so the entry itself, not the layer, tells them apart.
 */
package studio.calvaro.hitchnav.core.voice

import studio.calvaro.hitchnav.core.data.MapLayerKind

/// Point-of-interest kinds a compound target can name, each with its map layer (null if none),
/// the concepts it relies on, and its spoken noun.
enum class CompoundPoiKind(
    val layer: MapLayerKind?,
    val concepts: List<String>,
    val defaultNoun: String,
    /** Supply category for supply kinds; null if not a supply category. */
    val supplyCategory: String? = null,
) {
    DUMP_POINT(MapLayerKind.DUMP_WATER, listOf("NAVIGATION", "DUMP_POINT"), "dump point"),
    WATER(MapLayerKind.DUMP_WATER, listOf("NAVIGATION", "WATER"), "water point"),
    FREE_CAMP(MapLayerKind.CAMPS, listOf("NAVIGATION", "CAMP", "FREE"), "free camp"),
    REST_AREA(MapLayerKind.CAMPS, listOf("NAVIGATION", "REST_AREA"), "rest area"),
    CAMP(MapLayerKind.CAMPS, listOf("NAVIGATION", "CAMP"), "camp"),
    /**
     * DIESEL and FUEL have the same layer and concepts; only the entry and its noun differ.
     */
    DIESEL(MapLayerKind.FUEL, listOf("NAVIGATION", "FUEL"), "diesel station"),
    FUEL(MapLayerKind.FUEL, listOf("NAVIGATION", "FUEL"), "fuel station"),
    EV_CHARGER(MapLayerKind.EV_CHARGERS, listOf("NAVIGATION", "FUEL", "LOCATION"), "EV charger"),
    SUPERMARKET(MapLayerKind.SUPPLIES, listOf("NAVIGATION", "LOCATION"), "supermarket", supplyCategory = "supermarket"),
    HARDWARE(MapLayerKind.SUPPLIES, listOf("NAVIGATION", "LOCATION"), "hardware store", supplyCategory = "hardware"),
    HOSPITAL(null, listOf("NAVIGATION", "ROADSIDE"), "hospital"),
}
