/*
 * Fixed report categories; the builder sends each one's label, not its name, in the payload.
 */
package studio.calvaro.hitchnav.core.data

enum class BetaReportCategory(val label: String) {
    NAVIGATION_TURN("Navigation / Turn"),
    MAP_OFFLINE_TILES("Map / Offline Tiles"),
    FUEL_RANGE("Fuel / Range"),
    CAMPS_POIS("Camps / POIs"),
    STORM_WEATHER("Storm / Weather"),
    VOICE_HEY_HITCH("Voice (\"Hey Hitch\")"),
    SUGGESTION_OTHER("Suggestion / Other"),
}
