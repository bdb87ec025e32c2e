/*
 * Defines three briefing depths, each with a stored code, a display label and a summary of what
 * the briefing covers. fromCode maps a saved code back to a mode.
 */
package studio.calvaro.hitchnav.core.data

/** Pre-drive route briefing depth. */
enum class RouteBriefingMode(val code: String, val label: String, val summary: String) {
    FULL(
        code = "FULL",
        label = "Full",
        summary = "Full pre-drive overview: route summary, clearances, closures, weather, fuel range, coverage, and overnight note."
    ),
    PARTIAL(
        code = "PARTIAL",
        label = "Partial",
        summary = "Safety essentials only: low clearances, road closures, high wind or storms, and fuel range warnings."
    ),
    OFF(
        code = "OFF",
        label = "Off",
        summary = "Skip the spoken pre-drive briefing and start turn-by-turn guidance straight away."
    );

    companion object {
        fun fromCode(code: String?): RouteBriefingMode {
            // Matching ignores case, so "full" gives FULL. A null or unknown code falls back to
            // PARTIAL instead of failing.
            return entries.firstOrNull { it.code.equals(code, ignoreCase = true) } ?: PARTIAL
        }
    }
}
