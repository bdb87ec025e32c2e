/*
 * Stores voice adaptations in memory, keyed by the pair of normalized phrase and universe, and
 * keeps missed-phrase records in a list in the order they were logged. Recording the same pair
 * again updates that entry in place and raises its count. Lookups try the exact universe first,
 * then any entry with the same phrase.
 */
package studio.calvaro.hitchnav.core.brain

class InMemoryVoiceAdaptationStore : VoiceAdaptationStore {
    private val items = mutableMapOf<Pair<String, String>, UserVoiceAdaptation>()
    private val missedRecords = mutableListOf<MissedPhraseRecord>()
    private var nextId = 1L

    override fun findAdaptation(
        rawNorm: String,
        universe: String?,
    ): UserVoiceAdaptation? {
        if (rawNorm.isBlank()) return null
        if (!universe.isNullOrBlank()) {
            items[rawNorm to universe]?.let { return it }
        }
        // The fallback returns the first matching entry in the map's insertion order, whatever its
        // universe. A null or blank universe goes straight to this step.
        return items.entries.firstOrNull { (key, _) -> key.first == rawNorm }?.value
    }

    override fun recordAdaptation(
        rawNorm: String,
        universe: String,
        resolvedType: String,
        resolvedValue: String,
        nowMs: Long,
    ) {
        val key = rawNorm to universe
        val previous = items[key]
        // On a repeat, the existing id is kept, the resolution is overwritten and confirmedCount
        // goes up by one. A new pair takes the next id and starts at 1.
        items[key] = previous?.copy(
            resolvedType = resolvedType,
            resolvedValue = resolvedValue,
            confirmedCount = previous.confirmedCount + 1,
            lastUsedEpochMs = nowMs,
        ) ?: UserVoiceAdaptation(
            id = nextId++,
            rawNorm = rawNorm,
            universe = universe,
            resolvedType = resolvedType,
            resolvedValue = resolvedValue,
            confirmedCount = 1,
            lastUsedEpochMs = nowMs,
        )
    }

    override fun logMissedPhrase(record: MissedPhraseRecord) {
        missedRecords.add(record)
    }

    /**
     * This returns the list the store itself appends to, so records logged later also appear in
     * it.
     */
    fun getMissed(): List<MissedPhraseRecord> = missedRecords

    fun clear() {
        // nextId is not reset, so ids given out after a clear keep rising.
        items.clear()
        missedRecords.clear()
    }
}
