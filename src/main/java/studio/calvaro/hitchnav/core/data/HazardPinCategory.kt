/*
 * Defines the hazard kinds a map pin can carry, each with a stored code, a display label and an
 * icon key. It also maps loosely formatted input back to a kind, falling back to ROUGH.
 */
package studio.calvaro.hitchnav.core.data

enum class HazardPinCategory(
    val code: String,
    val label: String,
    val iconKey: String,
) {
    CLEARANCE(
        code = "clearance",
        label = "Low Clearance",
        iconKey = "pin_hazard_clearance",
    ),
    WIND(
        code = "wind",
        label = "Crosswind",
        iconKey = "pin_hazard_wind",
    ),
    GRADE(
        code = "grade",
        label = "Steep Grade",
        iconKey = "pin_hazard_grade",
    ),
    GRAVEL(
        code = "gravel",
        label = "Gravel / Dirt",
        iconKey = "pin_hazard_gravel",
    ),
    ROUGH(
        code = "rough",
        label = "Rough Surface",
        iconKey = "pin_hazard_rough",
    ),
    WORKS(
        code = "works",
        label = "Roadworks",
        iconKey = "pin_hazard_works",
    ),
    FIRE(
        code = "fire",
        label = "Bushfire",
        iconKey = "pin_hazard_fire",
    ),
    FLOOD(
        code = "flood",
        label = "Floodwater",
        iconKey = "pin_hazard_flood",
    ),
    ;

    companion object {
        fun fromCode(raw: String?): HazardPinCategory {
            val normalized = raw?.trim()?.lowercase().orEmpty()
            return entries.firstOrNull {
                // Input is trimmed and lowercased, then tested against each entry in declaration
                // order by exact code, by name, or by containing a code. So "gravel_road" gives
                // GRAVEL and "wind grade" gives WIND, while null, empty or unmatched input gives
                // ROUGH.
                it.code == normalized || it.name.equals(normalized, ignoreCase = true) || normalized.contains(it.code)
            } ?: ROUGH
        }
    }
}
