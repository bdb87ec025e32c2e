/*
 * Keeps at most one anchor, which record replaces and activeAnchor returns until it is older than
 * the TTL. An expired anchor is cleared lazily when it is next read, so both resolve methods can
 * also clear it. The clock can be injected, and every method also accepts an explicit nowMs.
 */
package studio.calvaro.hitchnav.core.dialogue

/**
 * Short-lived conversational anchor for multi-turn dialogue.
 *
 * An utterance may not name a town ("take me there"); the anchor from the previous turn
 * supplies it while still within the TTL. Explicit town tokens always win over memory.
 */
class DiscourseMemory(
    private val ttlMs: Long = DEFAULT_TTL_MS,
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    private var anchor: DiscourseAnchor? = null

    fun record(
        town: String? = null,
        poiName: String? = null,
        poiLat: Double? = null,
        poiLon: Double? = null,
        domain: String? = null,
        nowMs: Long = clock()
    ) {
        // A turn that names neither a town nor a POI keeps the previous anchor instead of wiping
        // it.
        if (town.isNullOrBlank() && poiName.isNullOrBlank()) return
        anchor = DiscourseAnchor(
            town = town?.trim()?.takeIf { it.isNotEmpty() },
            poiName = poiName?.trim()?.takeIf { it.isNotEmpty() },
            poiLat = poiLat,
            poiLon = poiLon,
            domain = domain,
            recordedAtMs = nowMs
        )
    }

    fun clear() {
        anchor = null
    }

    fun activeAnchor(nowMs: Long = clock()): DiscourseAnchor? {
        val current = anchor ?: return null
        // The comparison is strict, so with the default 90_000 ms an anchor recorded at 1_000 is
        // still returned at 91_000 and dropped at 91_001.
        if (nowMs - current.recordedAtMs > ttlMs) {
            anchor = null
            return null
        }
        return current
    }

    fun resolveTownForUtterance(
        rawUtterance: String,
        explicitTown: String?,
        nowMs: Long = clock()
    ): String? {
        if (!explicitTown.isNullOrBlank()) return explicitTown.trim()
        // Reading the anchor first means an expired one is cleared even when the utterance has no
        // reference.
        val active = activeAnchor(nowMs) ?: return null
        // This can be null when the anchor was recorded with only a POI name.
        if (hasAnaphoricReference(rawUtterance)) return active.town
        return null
    }

    fun resolveReferencedPoi(rawUtterance: String, nowMs: Long = clock()): DiscourseAnchor? {
        val active = activeAnchor(nowMs) ?: return null
        if (!hasAnaphoricReference(rawUtterance)) return null
        if (active.poiName == null) return null
        return active
    }

    companion object {
        const val DEFAULT_TTL_MS: Long = 90_000

        /**
         * Word boundaries stop "it" from matching inside words such as "city", while broad cues
         * like "instead" and "what about" still count.
         */
        private val ANAPHORA_REGEX = Regex(
            "\\b(?:there|that\\s+one|that\\s+camp|that\\s+place|that\\s+town|" +
                "that\\s+servo|that\\s+stop|same\\s+place|same\\s+town|take\\s+me\\s+there|" +
                "navigate\\s+there|go\\s+there|what\\s+about|instead|cheaper\\s+one|" +
                "closer\\s+one|it)\\b",
            RegexOption.IGNORE_CASE
        )

        fun hasAnaphoricReference(utterance: String): Boolean {
            val normalized = utterance.trim().lowercase()
            return ANAPHORA_REGEX.containsMatchIn(normalized)
        }
    }
}
