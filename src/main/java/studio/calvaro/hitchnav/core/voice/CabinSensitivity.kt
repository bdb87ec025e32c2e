/*
 * Defines wake-word sensitivity tiers as fixed threshold and score pairs; from QUIET_CAMP down to
 * NOISY_GRAVEL the threshold falls and the score rises. fromCode turns a stored code back into an
 * entry. resolveEffective must then replace AUTO with a concrete tier before its numbers are used,
 * since AUTO itself only repeats the HIGHWAY values.
 */
package studio.calvaro.hitchnav.core.voice

/**
 * Cabin-noise tiers for wake-word detection, each pairing a keyword threshold with a keyword
 * score. [AUTO] picks one of the fixed tiers from the current speed.
 */
enum class CabinSensitivity(
    val code: String,
    val label: String,
    val summary: String,
    val keywordsThreshold: Float,
    val keywordsScore: Float,
) {
    QUIET_CAMP(
        code = "QUIET_CAMP",
        label = "Quiet Camp",
        summary = "Best when parked or on smooth quiet roads.",
        keywordsThreshold = 0.16f,
        keywordsScore = 2.0f,
    ),
    HIGHWAY(
        code = "HIGHWAY",
        label = "Highway",
        summary = "Balanced for normal bitumen cruising.",
        keywordsThreshold = 0.08f,
        keywordsScore = 2.4f,
    ),
    NOISY_GRAVEL(
        code = "NOISY_GRAVEL",
        label = "Noisy Gravel",
        summary = "Easier to wake over tyre roar, wind, or dirt tracks.",
        keywordsThreshold = 0.05f,
        keywordsScore = 2.7f,
    ),
    AUTO(
        code = "AUTO",
        label = "Auto (By Speed)",
        summary = "Adjusts automatically from parked camp quiet up to highway tyre roar.",
        keywordsThreshold = 0.08f,
        keywordsScore = 2.4f,
    ),
    ;

    companion object {
        const val SPEED_QUIET_CAMP_MAX_KMH = 15.0
        const val SPEED_HIGHWAY_MAX_KMH = 75.0

        /**
         * Matching ignores case, so "highway" gives HIGHWAY; a null or unknown code also falls
         * back to HIGHWAY.
         */
        fun fromCode(code: String?): CabinSensitivity =
            entries.firstOrNull { it.code.equals(code, ignoreCase = true) } ?: HIGHWAY

        /** Maps [AUTO] to a fixed tier by speed; non-finite or negative speeds count as parked. */
        fun resolveEffective(selected: CabinSensitivity, speedKmh: Double): CabinSensitivity {
            if (selected != AUTO) {
                return selected
            }
            val speed = if (speedKmh.isFinite() && speedKmh >= 0.0) speedKmh else 0.0
            // Both limits are exclusive upper bounds: 14.9 km/h gives QUIET_CAMP, 15.0 and 74.9
            // give HIGHWAY, and 75.0 or more gives NOISY_GRAVEL.
            if (speed < SPEED_QUIET_CAMP_MAX_KMH) {
                return QUIET_CAMP
            }
            if (speed < SPEED_HIGHWAY_MAX_KMH) {
                return HIGHWAY
            }
            return NOISY_GRAVEL
        }
    }
}
