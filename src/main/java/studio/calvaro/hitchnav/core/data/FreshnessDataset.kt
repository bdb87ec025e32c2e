/*
 * Names each data feed whose freshness is tracked, with a title for screens and a phrase for
 * speech.
 */
package studio.calvaro.hitchnav.core.data

enum class FreshnessDataset(
    val displayName: String,
    val spokenName: String,
) {
    SAFETY_HAZARDS("Road Closures & Hazards", "road closures and safety alerts"),
    FUEL_DIRECTORY("Fuel Station Directory", "fuel station list"),
    FUEL_PRICES("Fuel Prices", "fuel prices"),
    /**
     * Shares its names with FUEL_PRICES, so displayDatasets leaves it out to avoid showing the
     * same name twice.
     */
    CORRIDOR_FUEL("Fuel Prices", "fuel prices"),
    WIND_WEATHER("Wind & Weather", "wind and weather conditions"),
    COMMUNITY_PINS("Community Pins", "community pins"),
    MAP_TILES("Offline Maps", "offline maps"),
    ;

    companion object {
        val displayDatasets: List<FreshnessDataset> = entries.filterNot { it == CORRIDOR_FUEL }
    }
}
