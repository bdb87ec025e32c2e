/*
 * Lists spot categories, each pairing a display label with a default name. fromCode turns a stored
 * code back into a category.
 */
package studio.calvaro.hitchnav.tools.tracer

/**
 * Categories for a marked spot, each with a display label and a default
 * spot name.
 */
enum class MarkedSpotCategory(val label: String, val defaultSpotName: String) {
    CAMP("Camp", "Marked Spot"),
    RIG("Parked Car", "Parked Car"),
    BOAT_RAMP("Boat Ramp", "Boat Ramp"),
    WATER("Water", "Water Spot"),
    LOOKOUT("Look-Out", "Look-Out"),
    FISHING("Fishing", "Fishing Spot"),
    CUSTOM("Custom", "Marked Spot");

    companion object {
        /**
         * Matches the constant name ignoring case, so "boat_ramp" gives BOAT_RAMP. A null or
         * unknown code falls back to CAMP.
         */
        fun fromCode(code: String?): MarkedSpotCategory =
            entries.firstOrNull { it.name.equals(code, ignoreCase = true) } ?: CAMP
    }
}
