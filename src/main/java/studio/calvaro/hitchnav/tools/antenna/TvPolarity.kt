/*
 * Maps a transmitter's polarity code to short labels and aerial-orientation instructions for
 * display and speech.
 */
package studio.calvaro.hitchnav.tools.antenna

enum class TvPolarity(
    val code: String,
    val shortBadge: String,
    val plainGuide: String,
    val spokenGuide: String
) {
    HORIZONTAL("H", "HORIZONTAL — Flat", "Lay your TV aerial elements flat (side to side).", "with your aerial flat"),
    VERTICAL("V", "VERTICAL — Sideways", "Turn your TV aerial elements upright (up and down).", "with your aerial upright"),
    MIXED("Mixed", "MIXED — Flat or Upright", "Try flat first, or upright if some channels break up.", "with your aerial flat or upright");

    companion object {
        /**
         * Compares the trimmed input with each code, ignoring case, so " v" gives VERTICAL and
         * "mixed" gives MIXED. Null, blank or unknown input falls back to HORIZONTAL.
         */
        fun fromCode(raw: String?): TvPolarity {
            return entries.firstOrNull { it.code.equals(raw?.trim(), ignoreCase = true) } ?: HORIZONTAL
        }
    }
}
