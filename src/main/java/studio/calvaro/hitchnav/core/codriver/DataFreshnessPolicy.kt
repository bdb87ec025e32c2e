/*
 * Grades fuel prices and weather reports by age into three tiers, and checks whether a camp or
 * fuel station is confirmed suitable for a rig. Each evaluate call measures age against nowMs,
 * tests it against an exclusive proactive limit, and then against an inclusive qualified limit.
 * Anything older is suppressed. The object keeps no state, and nowMs defaults to the system clock,
 * so callers can pass a fixed time to get repeatable results.
 */
package studio.calvaro.hitchnav.core.codriver

import kotlin.math.roundToLong
import kotlin.ranges.coerceAtLeast

/**
 * Stale data may be discussed only with explicit qualifiers; never as proactive live truth.
 */
object DataFreshnessPolicy {
    /**
     * 12 hours: prices younger than this may be raised unprompted.
     */
    const val FUEL_PROACTIVE_MAX_MS: Long = 12L * 60L * 60L * 1000L
    /**
     * 48 hours, inclusive: prices up to this age are spoken with an age qualifier.
     */
    const val FUEL_QUALIFIED_MAX_MS: Long = 48L * 60L * 60L * 1000L
    /**
     * 45 minutes, exclusive limit for proactive weather.
     */
    const val WEATHER_PROACTIVE_MAX_MS: Long = 45L * 60L * 1000L
    /**
     * 3 hours, inclusive limit for qualified weather.
     */
    const val WEATHER_QUALIFIED_MAX_MS: Long = 3L * 60L * 60L * 1000L

    /**
     * Grades a fuel price by its age; a non-positive or non-finite price, or a missing timestamp, is suppressed.
     */
    fun evaluateFuelPrice(
        priceCents: Double,
        updatedAtMs: Long?,
        nowMs: Long = System.currentTimeMillis(),
    ): FreshnessAssessment {
        if (priceCents <= 0.0 || priceCents.isNaN() || priceCents.isInfinite() ||
            updatedAtMs == null || updatedAtMs <= 0L
        ) {
            // Long.MAX_VALUE makes missing data compare as older than any real age.
            return FreshnessAssessment(
                tier = FreshnessTier.EXPIRED_SUPPRESSED,
                ageMs = Long.MAX_VALUE,
                spokenQualifier = "no recent live price on file"
            )
        }
        // A timestamp later than nowMs yields age zero, so it grades as fresh.
        val ageMs = (nowMs - updatedAtMs).coerceAtLeast(0L)
        return when {
            ageMs < FUEL_PROACTIVE_MAX_MS -> FreshnessAssessment(
                tier = FreshnessTier.FRESH_PROACTIVE,
                ageMs = ageMs,
                spokenQualifier = null
            )
            ageMs <= FUEL_QUALIFIED_MAX_MS -> {
                // Hours are rounded and floored at 12, so the qualifier never claims fewer hours
                // than the proactive limit. For example, 30.4 h is spoken as 30 hours.
                val ageHours = (ageMs / 3_600_000.0).roundToLong().coerceAtLeast(12L)
                FreshnessAssessment(
                    tier = FreshnessTier.STALE_QUALIFIED,
                    ageMs = ageMs,
                    spokenQualifier = "last reported about $ageHours hours ago"
                )
            }
            else -> {
                // Days are rounded and floored at 2. For example, 49 h is 2.04 days and is spoken
                // as 2, and 60 h is 2.5 days and rounds to 3.
                val ageDays = (ageMs / 86_400_000.0).roundToLong().coerceAtLeast(2L)
                FreshnessAssessment(
                    tier = FreshnessTier.EXPIRED_SUPPRESSED,
                    ageMs = ageMs,
                    spokenQualifier = "last reported $ageDays days ago — price may have changed"
                )
            }
        }
    }

    fun evaluateWeather(
        updatedAtMs: Long?,
        nowMs: Long = System.currentTimeMillis(),
    ): FreshnessAssessment {
        if (updatedAtMs == null || updatedAtMs <= 0L) {
            return FreshnessAssessment(
                tier = FreshnessTier.EXPIRED_SUPPRESSED,
                ageMs = Long.MAX_VALUE,
                spokenQualifier = "no recent weather update"
            )
        }
        val ageMs = (nowMs - updatedAtMs).coerceAtLeast(0L)
        return when {
            ageMs < WEATHER_PROACTIVE_MAX_MS -> FreshnessAssessment(
                tier = FreshnessTier.FRESH_PROACTIVE,
                ageMs = ageMs,
                spokenQualifier = null
            )
            ageMs <= WEATHER_QUALIFIED_MAX_MS -> {
                // Minutes are rounded and floored at 45. For example, 100 minutes is spoken as
                // 100.
                val ageMinutes = (ageMs / 60_000.0).roundToLong().coerceAtLeast(45L)
                FreshnessAssessment(
                    tier = FreshnessTier.STALE_QUALIFIED,
                    ageMs = ageMs,
                    spokenQualifier = "weather update is $ageMinutes minutes old"
                )
            }
            else -> FreshnessAssessment(
                tier = FreshnessTier.EXPIRED_SUPPRESSED,
                ageMs = ageMs,
                spokenQualifier = "weather data is out of date"
            )
        }
    }

    fun isCampVerifiedForRigLength(
        rigLengthMeters: Double,
        maxRigLengthMeters: Double?,
        rigLengthVerified: Boolean,
    ): Boolean {
        // Rigs of 6 m or less pass with no camp data at all.
        if (rigLengthMeters <= 6.0) return true
        // A longer rig needs a verified length and a positive limit at least as long as the rig.
        // For example, a 7.5 m rig passes a 7.5 m limit but fails a 7.4 m one.
        return rigLengthVerified && maxRigLengthMeters != null && maxRigLengthMeters > 0.0 &&
            maxRigLengthMeters >= rigLengthMeters
    }

    fun isFuelStationVerifiedForRig(
        requiresBigRigOrHighFlow: Boolean,
        caravanAccessVerified: Boolean,
        highFlowDieselVerified: Boolean,
    ): Boolean {
        // Verification matters only for big-rig or high-flow needs, and either flag then suffices.
        if (!requiresBigRigOrHighFlow) return true
        return caravanAccessVerified || highFlowDieselVerified
    }
}
