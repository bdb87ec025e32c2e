/*
 * Power tiers, each with a display label and an extra range in kilometres.
 */
package studio.calvaro.hitchnav.tools.antenna

enum class TvPowerTier(val code: String, val label: String, val rangeBonusKm: Double) {
    HIGH("HIGH", "Main Tower", 0.0),
    MEDIUM("MEDIUM", "Regional", 18.0),
    LOCAL("LOCAL", "Local Relay", 38.0);

    companion object {
        /**
         * Matching trims and ignores case; null or unknown codes give MEDIUM.
         */
        fun fromCode(raw: String?): TvPowerTier =
            entries.firstOrNull { it.code.equals(raw?.trim(), ignoreCase = true) } ?: MEDIUM
    }
}
