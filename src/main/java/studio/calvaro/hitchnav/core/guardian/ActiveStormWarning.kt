/*
 * Holds one active storm warning as plain strings; only id, stateCode and title are required, and
 * every other field falls back to a default.
 */
package studio.calvaro.hitchnav.core.guardian

/**
 * One active BOM warning, ready for HUD / alert use.
 *
 * Uses only [String] fields.
 */
data class ActiveStormWarning(
    val id: String,
    val stateCode: String,
    val title: String,
    val spokenMessage: String = SPOKEN_WARNING,
    val description: String = "",
    val pubDate: String = "",
    val linkUrl: String = "",
) {
    companion object {
        /**
         * Default spokenMessage, which names no state or title, so the same line fits every
         * warning.
         */
        const val SPOKEN_WARNING =
            "Heads up: a severe weather warning is active for your area — " +
                "check BOM when safely parked."
    }
}
