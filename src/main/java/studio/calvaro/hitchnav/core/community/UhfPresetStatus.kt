/*
 * Fixed set of UHF preset statuses, each pairing a wire code with a display label.
 */
package studio.calvaro.hitchnav.core.community

enum class UhfPresetStatus(val code: String, val label: String) {
    YARN("YARN", "Listening for a yarn"),
    CUPPA("CUPPA", "Happy to share a cuppa / camp tips"),
    ROAD_TIPS("ROAD_TIPS", "Happy to share local road tips"),
    HEADING_TO_TOWN("HEADING_TO_TOWN", "Heading toward town soon"),
    ADVICE("ADVICE", "Looking for local camp advice");

    companion object {
        fun fromCode(code: String?): UhfPresetStatus {
            // Matching ignores case, so "cuppa" yields CUPPA; null or unknown codes fall back to
            // YARN.
            return entries.find { it.code.equals(code, ignoreCase = true) } ?: YARN
        }
    }
}
