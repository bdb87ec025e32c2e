/*
 * Maps a POI attribute onto three states so a missing or unrecognised value stays distinct from an
 * explicit refusal; fromRaw turns raw API text and an optional legacy flag into a state.
 */
package studio.calvaro.hitchnav.core.data

/**
 * Tri-state policy for POI attributes
 * that can be ALLOWED, NO_PETS, or UNKNOWN rather than a simple boolean.
 */
enum class TriStatePolicy {
    ALLOWED,   // "pet_friendly", "permitted", "allowed", "yes", "true", or legacy true
    NO_PETS,   // "no_pets", "not_allowed", "no", "prohibited"
    UNKNOWN;   // "unknown", anything else

    companion object {
        /**
         * Normalize raw API strings, booleans, or nulls into a TriStatePolicy.
         */
        fun fromRaw(raw: String?, legacyBoolean: Boolean? = null): TriStatePolicy {
            // Trimming and upper-casing make " yes " match as ALLOWED. A recognised word beats the
            // legacy flag, so "no" with true gives NO_PETS. Null or unlisted text falls through,
            // where only true yields ALLOWED.
            return when (raw?.trim()?.uppercase() ?: "") {
                "PET_FRIENDLY", "PERMITTED", "ALLOWED", "YES", "TRUE" -> ALLOWED
                "NO_PETS", "NOT_ALLOWED", "NO", "PROHIBITED" -> NO_PETS
                "UNKNOWN" -> UNKNOWN
                else -> {
                    // Fall back to the legacy boolean flag
                    if (legacyBoolean == true) ALLOWED else UNKNOWN
                }
            }
        }
    }
}
