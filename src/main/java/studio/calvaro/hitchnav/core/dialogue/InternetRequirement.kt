/*
 * Maps a JSON string to a connectivity level, ignoring case.
 */
package studio.calvaro.hitchnav.core.dialogue

import java.util.Locale

enum class InternetRequirement {
    NEVER,
    OPTIONAL_ENHANCEMENT,
    REQUIRED,
    ;

    companion object {
        /**
         * Null, blank or unknown text falls back to OPTIONAL_ENHANCEMENT.
         */
        fun fromJson(raw: String?): InternetRequirement = when (raw?.trim()?.uppercase(Locale.ROOT)) {
            "NEVER" -> NEVER
            "REQUIRED" -> REQUIRED
            else -> OPTIONAL_ENHANCEMENT
        }
    }
}
