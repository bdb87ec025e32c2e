/*
 * Safety tiers, plus a lenient parser for tier strings from JSON.
 */
package studio.calvaro.hitchnav.core.dialogue

enum class SafetyTier {
    INSTANT_SAFE,
    CONFIRM_REQUIRED,
    HARD_BLOCK_OR_PARKED_ONLY;

    companion object {
        /**
         * Trims and uppercases before matching, so " read_only " gives INSTANT_SAFE; null or
         * unrecognised text falls back to CONFIRM_REQUIRED.
         */
        fun fromJsonTier(raw: String?): SafetyTier =
            when (raw?.trim()?.uppercase()) {
                "INSTANT_SAFE", "READ_ONLY" -> INSTANT_SAFE
                "CONFIRM_REQUIRED" -> CONFIRM_REQUIRED
                "HARD_BLOCK_OR_PARKED_ONLY", "BLOCKED_WHILE_MOVING", "OPEN_ONLY_NO_AUTO_COMPLETE" -> HARD_BLOCK_OR_PARKED_ONLY
                else -> CONFIRM_REQUIRED
            }
    }
}
