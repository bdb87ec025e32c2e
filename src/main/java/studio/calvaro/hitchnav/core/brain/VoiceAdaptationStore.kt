/*
 * Lookups and writes key on a normalized phrase plus universe, while missed phrases are logged
 * separately.
 */
package studio.calvaro.hitchnav.core.brain

/**
 * Read/write store for voice adaptations and missed-phrase records.
 */
interface VoiceAdaptationStore {
    /**
     * A null result means no adaptation is available for this phrase and universe.
     */
    fun findAdaptation(rawNorm: String, universe: String?): UserVoiceAdaptation?

    /** Records a mapping from a normalized phrase to a resolved value; [nowMs] defaults to the current time. */
    fun recordAdaptation(
        rawNorm: String,
        universe: String,
        resolvedType: String,
        resolvedValue: String,
        nowMs: Long = System.currentTimeMillis()
    )

    /**
     * Unlike recordAdaptation, the timestamp arrives inside the record.
     */
    fun logMissedPhrase(record: MissedPhraseRecord)
}
