/*
 * Merges the bucketed phrases of a DynamicBiasingInput into one capped list and decides when a
 * cached list must be rebuilt. build feeds buckets in fixed priority through one shared seen-set,
 * so each phrase keeps the spelling of its first occurrence. shouldRefresh checks the cache,
 * locale, dialogue candidates, then distance moved.
 */
package studio.calvaro.hitchnav.core.audio

import studio.calvaro.hitchnav.core.guardian.GuardianDeadlineCalculator
import java.util.Locale

/**
 * Deterministic, pure biasing-list compiler. Higher-priority buckets enter first; duplicates are
 * removed case-insensitively across buckets. The output never exceeds MAX_BIASING_STRINGS phrases
 * of at most MAX_PHRASE_LENGTH characters.
 */
object DynamicBiasingBuilder {
    const val MAX_BIASING_STRINGS: Int = 95
    const val MAX_PHRASE_LENGTH: Int = 64
    const val REFRESH_DISTANCE_KM: Double = 15.0

    fun build(input: DynamicBiasingInput, maxStrings: Int = MAX_BIASING_STRINGS): ArrayList<String> {
        // A value above 95 is clamped to 95, and a negative value to 0, which yields an empty
        // list.
        val limit = maxStrings.coerceIn(0, MAX_BIASING_STRINGS)
        val out = ArrayList<String>(limit)
        val seen = HashSet<String>(limit shl 1)
        fun addBucket(bucket: List<String>) {
            for (raw in bucket) {
                if (out.size >= limit) return
                // For example "  free \t camp " becomes "free camp", and the length limit applies
                // after this.
                val phrase = raw.trim().replace(Regex("\\s+"), " ")
                if (phrase.isEmpty() || phrase.length > MAX_PHRASE_LENGTH) continue
                // "Free Camp" arriving after "free camp" is dropped.
                if (seen.add(phrase.lowercase(Locale.ROOT))) out.add(phrase)
            }
        }
        addBucket(input.wakePhrases)
        addBucket(input.activeDialogueCandidates)
        addBucket(input.garageVehicleNames)
        addBucket(input.memoryBiasingPhrases)
        addBucket(input.aheadRouteTowns)
        addBucket(input.brainCoreTerms)
        return out
    }

    fun shouldRefresh(
        hasCachedList: Boolean,
        previousLocale: String,
        newLocale: String,
        previousCandidates: List<String>,
        newCandidates: List<String>,
        previousLat: Double,
        previousLon: Double,
        newLat: Double?,
        newLon: Double?
    ): Boolean {
        if (!hasCachedList) return true
        if (!previousLocale.equals(newLocale, ignoreCase = true)) return true
        if (previousCandidates != newCandidates) return true
        // A missing or non-finite new fix never forces a refresh, while a NaN previous fix with a
        // valid new one always does.
        if (newLat == null || newLon == null || !newLat.isFinite() || !newLon.isFinite()) return false
        if (previousLat.isNaN() || previousLon.isNaN()) return true
        // The comparison is strict, so a move of exactly 15,000 m does not refresh but 15,001 m
        // does.
        return GuardianDeadlineCalculator.haversineMeters(previousLat, previousLon, newLat, newLon) / 1_000.0 > REFRESH_DISTANCE_KM
    }
}
