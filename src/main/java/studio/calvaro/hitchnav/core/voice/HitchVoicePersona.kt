/*
 * Turns spoken facts into persona-styled text for text-to-speech. format cleans a fact, sometimes
 * appends a quip dealt from a per-category shuffle deck, and strips banned words. Decks are kept
 * per category under one lock, and every deal is saved to the PersonaDeckStore, so hydrateDeck can
 * resume a partly dealt deck when the pool size still matches. Step helpers map a startup index or
 * install progress to fixed messages, while the offline and empty-result helpers wrap optional
 * details.
 */
package studio.calvaro.hitchnav.core.voice

import kotlin.random.Random

class HitchVoicePersona(
    private val quipProbability: Float = DEFAULT_QUIP_PROBABILITY,
    private val random: Random = Random.Default,
    private val deckStore: PersonaDeckStore = InMemoryPersonaDeckStore(),
) {
    private val deckLock = Any()
    /**
     * Filled lazily from deckStore on the first deal for each category, and only read or changed
     * while holding deckLock.
     */
    private val decksByCategory = HashMap<PersonaCategory, ShuffleDeck>()

    fun format(
        coreFact: String,
        category: PersonaCategory = PersonaCategory.GENERAL,
        priority: SpeechPriority = SpeechPriority.NORMAL,
        hints: PersonaHints = PersonaHints(),
        townName: String? = null,
    ): String {
        val cleaned = cleanCoreFact(coreFact)
        if (cleaned.isEmpty()) {
            // Urgent speech with nothing to say gives silence rather than a filler event line.
            if (priority.isUrgent) return ""
            return formatEvent(category, townName = townName, hints = hints)
        }

        // Urgent messages and a zero probability skip quips, so the cleaned fact is spoken on its
        // own.
        if (priority.isUrgent || quipProbability <= 0f) return cleaned

        val candidates = HitchPersonaTemplates.candidatesFor(category, hints, townName)
        if (candidates.isEmpty()) return cleaned

        // The >= 1 check makes probability 1 always append without drawing; with 0.25, a quip is
        // added only when nextFloat is below 0.25.
        val shouldAppend = quipProbability >= 1f || random.nextFloat() < quipProbability
        if (!shouldAppend) return cleaned

        val quip = dealFromShuffleDeck(category, candidates)
        // Keeps the same sentence from being spoken twice when the quip matches the fact.
        if (quip.isBlank() || cleaned.equals(quip, ignoreCase = true)) return cleaned

        return sanitizeBannedWords("$cleaned $quip")
    }

    fun formatEvent(
        category: PersonaCategory,
        townName: String? = null,
        hints: PersonaHints = PersonaHints(),
    ): String {
        val candidates = HitchPersonaTemplates.candidatesFor(category, hints, townName)
        if (candidates.isEmpty()) return ""
        return sanitizeBannedWords(dealFromShuffleDeck(category, candidates))
    }

    fun startupStep(stepIndex: Int): String {
        // Out-of-range indices are clamped, so -3 gives the first step and any index past the end
        // gives the last.
        val index = stepIndex.coerceIn(0, HitchPersonaTemplates.STARTUP_STEPS.lastIndex)
        return HitchPersonaTemplates.STARTUP_STEPS[index]
    }

    /** Maps installation progress in 0..1 to a step message. */
    fun installationStep(progress: Float): String {
        val fraction = progress.coerceIn(0f, 1f)
        // Bands are 0.15 wide, so 0.5 maps to index 3 and 0.95 to 6; INSTALLATION_STEPS must
        // therefore hold at least seven entries, and exactly 1 takes its last index.
        val index = when {
            fraction >= 1f -> HitchPersonaTemplates.INSTALLATION_STEPS.lastIndex
            fraction < 0.15f -> 0
            fraction < 0.30f -> 1
            fraction < 0.45f -> 2
            fraction < 0.60f -> 3
            fraction < 0.75f -> 4
            fraction < 0.90f -> 5
            else -> 6
        }
        return HitchPersonaTemplates.INSTALLATION_STEPS[index]
    }

    fun formatOfflineNotice(contextDetail: String? = null): String {
        val base = formatEvent(PersonaCategory.OFFLINE_FALLBACK)
        // The detail is sanitised and trimmed before it is appended as a separate sentence.
        val detail = sanitizeBannedWords(contextDetail.orEmpty()).trim()
        if (detail.isEmpty()) return base
        return "$base ${ensureTerminalPunctuation(detail)}"
    }

    fun formatEmptyResult(subject: String? = null): String {
        val topic = sanitizeBannedWords(subject.orEmpty()).trim()
        if (topic.isEmpty()) {
            return formatEvent(PersonaCategory.EMPTY_RESULT)
        }
        // For example, subject "cafes" gives "Nothing showing up for cafes."
        return ensureTerminalPunctuation("Nothing showing up for $topic")
    }

    /**
     * Removes banned words from TTS text without replacing them with synonyms,
     * then collapses the resulting punctuation noise.
     */
    fun sanitizeBannedWords(text: String): String {
        if (text.isBlank()) return ""
        var result = HitchPersonaTemplates.BANNED_WORDS_REGEX.replace(text, "")
        // Merges comma runs left by removed words, so "a, , b" becomes "a, b".
        result = result.replace(Regex("\\s*,\\s*,+"), ",")
        // Drops leading commas, semicolons, colons or dashes left behind when an opening word is
        // removed.
        result = result.replace(Regex("^\\s*[,;:\\-]+\\s*"), "")
        // Pulls punctuation back against the preceding word.
        result = result.replace(Regex("\\s+([,.;!?])"), "$1")
        // Removes commas that follow a sentence end.
        result = result.replace(Regex("([.!?])\\s*,+"), "$1")
        // Removes a comma that sits just before the final punctuation.
        result = result.replace(Regex(",\\s*([.!?])$"), "$1")
        result = result.replace(Regex("\\s{2,}"), " ").trim()
        return result
    }

    private fun cleanCoreFact(raw: String): String {
        var cleaned = raw.trim()
        if (cleaned.isEmpty()) return ""

        // Only the first matching rewrite is applied, so the order of ROBOTIC_OPENER_REWRITES
        // decides which one wins.
        HitchPersonaTemplates.ROBOTIC_OPENER_REWRITES.firstOrNull { (pattern, _) ->
            pattern.containsMatchIn(cleaned)
        }?.let { (pattern, replacement) ->
            cleaned = cleaned.replace(pattern, replacement)
        }

        cleaned = sanitizeBannedWords(cleaned)
        if (cleaned.isEmpty()) return ""

        // Capitalises the first character only when it is lowercase.
        cleaned = cleaned.replaceFirstChar { character ->
            if (character.isLowerCase()) character.titlecase() else character.toString()
        }
        return ensureTerminalPunctuation(cleaned)
    }

    private fun ensureTerminalPunctuation(text: String): String {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return ""
        val last = trimmed.last()
        return when (last) {
            '.', '!', '?', '\u2026' -> trimmed
            else -> "$trimmed."
        }
    }

    /**
     * sourcePool is the list the indices refer to, remainingIndices holds what is still to be
     * dealt this epoch, and lastIndex is the most recent deal.
     */
    private data class ShuffleDeck(
        var sourcePool: List<String> = emptyList(),
        val remainingIndices: ArrayDeque<Int> = ArrayDeque(),
        var lastIndex: Int? = null,
    )

    /** Next non-repeating template from a shuffled epoch for [category]. */
    private fun dealFromShuffleDeck(category: PersonaCategory, candidates: List<String>): String {
        synchronized(deckLock) {
            val deck = decksByCategory.getOrPut(category) {
                hydrateDeck(category, candidates)
            }
            // Reshuffles when the epoch is used up or the candidate list changed. Carrying the
            // last index over stops it from being dealt twice in a row across epochs.
            if (deck.remainingIndices.isEmpty() || deck.sourcePool != candidates) {
                val carryLastIndex = deck.lastIndex?.takeIf { it in candidates.indices }
                deck.sourcePool = candidates
                deck.remainingIndices.clear()
                deck.remainingIndices.addAll(buildShuffledIndices(candidates.size, carryLastIndex))
            }
            // Callers pass non-empty candidates, so the deque has at least one entry here.
            val nextIndex = deck.remainingIndices.removeFirst()
            deck.lastIndex = nextIndex
            // Saves after every deal, so a new instance with the same store resumes this epoch.
            deckStore.save(
                category,
                PersistedDeckState(
                    remainingIndices = deck.remainingIndices.toList(),
                    lastIndex = nextIndex,
                    poolSize = candidates.size,
                ),
            )
            return candidates[nextIndex]
        }
    }

    private fun hydrateDeck(category: PersonaCategory, candidates: List<String>): ShuffleDeck {
        val persisted = deckStore.load(category)
        // Saved state for a different pool size cannot be trusted, so a fresh shuffle is built.
        if (persisted == null || persisted.poolSize != candidates.size) {
            return ShuffleDeck(
                sourcePool = candidates,
                remainingIndices = ArrayDeque(buildShuffledIndices(candidates.size, avoidFirstIndex = null)),
                lastIndex = null,
            )
        }

        val carryLastIndex = persisted.lastIndex?.takeIf { it in candidates.indices }
        // Saved indices are reused only when they are non-empty, in range and free of duplicates.
        val remaining = persisted.remainingIndices.takeIf { indices ->
            indices.all { index -> index in candidates.indices } && indices.isNotEmpty()
                && indices.distinct().size == indices.size
        }

        if (remaining == null) {
            return ShuffleDeck(
                sourcePool = candidates,
                remainingIndices = ArrayDeque(
                    buildShuffledIndices(candidates.size, avoidFirstIndex = carryLastIndex),
                ),
                lastIndex = carryLastIndex,
            )
        }

        return ShuffleDeck(
            sourcePool = candidates,
            remainingIndices = ArrayDeque(remaining),
            lastIndex = carryLastIndex,
        )
    }

    private fun buildShuffledIndices(
        poolSize: Int,
        avoidFirstIndex: Int?,
    ): List<Int> {
        // A clash is fixed by swapping with the last slot: [2,0,1] with avoid 2 becomes [1,0,2].
        val indices = (0 until poolSize).toMutableList().apply { shuffle(random) }
        // Keep the previously dealt index from coming up first again.
        if (indices.size > 1 && avoidFirstIndex != null && indices.first() == avoidFirstIndex) {
            val swapTarget = indices.lastIndex
            val temp = indices[0]
            indices[0] = indices[swapTarget]
            indices[swapTarget] = temp
        }
        return indices
    }

    companion object {
        /**
         * By default, about one in four non-urgent facts gets a quip.
         */
        const val DEFAULT_QUIP_PROBABILITY = 0.25f
    }
}
