/*
 * Runs a spoken follow-up exchange over a ranked list of candidates. presentBestMatchFirst loads
 * the list and announces its head. Each later utterance goes to handleFollowUp, which moves a
 * cursor, reads options or details, or ends the session with a chosen action. The candidate list,
 * cursor and miss counter are shared state, and reset clears all three and deactivates the
 * session. Unrecognised speech comes back as NotHandled, and the caller counts those misses
 * through recordNoMatchStrike.
 */
package studio.calvaro.hitchnav.core.dialogue

import java.util.Locale

class HitchDialogueSession {
    private var candidates: List<DialogueCandidate> = emptyList()
    private var cursor: Int = 0
    /**
     * Counts consecutive misses; every recognised command, correction, moving reprompt or reset
     * sets it back to zero.
     */
    private var noMatchStrikes: Int = 0
    var isActive: Boolean = false
        private set

    /**
     * Null when the list is empty, which is always the case after reset.
     */
    val currentCandidate: DialogueCandidate? get() = candidates.getOrNull(cursor)

    val allCandidates: List<DialogueCandidate> get() = candidates

    /**
     * Replaces any earlier list and restarts at its first item, so the first item is what gets
     * announced as best; an empty list leaves the session inactive and returns a not-found line
     * built from noun.
     */
    fun presentBestMatchFirst(items: List<DialogueCandidate>, noun: String = "option"): String {
        candidates = items
        cursor = 0
        noMatchStrikes = 0
        if (items.isEmpty()) {
            isActive = false
            return "I couldn't find any matching $noun."
        }
        isActive = true
        val best = items.first()
        // Locale.US with no decimals keeps the spoken number fixed, e.g. 12.6 becomes "13"; a null
        // distance drops the clause.
        val distLabel = best.distanceKm?.let { String.format(Locale.US, ", %.0f kilometres away", it) } ?: ""
        // Next and list are only offered when there is more than one item.
        val more = if (items.size > 1) " Say yes to go, next, list, details, or cancel." else " Say yes to go, details, or cancel."
        return "Best match is ${best.title}$distLabel.$more"
    }

    fun handleFollowUp(rawUtterance: String): DialogueTurnOutcome {
        // Blank input, or input after reset, is left to the caller and is not counted as a miss
        // here.
        if (!isActive || candidates.isEmpty()) return DialogueTurnOutcome.NotHandled
        val norm = rawUtterance.trim().lowercase(Locale.ROOT)
        if (norm.isEmpty()) return DialogueTurnOutcome.NotHandled

        // Corrections are tried before cancel, so "no, diesel" refines the search while a bare
        // "no" still cancels; the session stays active and the cursor keeps its place.
        val correction = parseOneSlotCorrection(norm)
        if (correction != null) {
            val (slot, value) = correction
            noMatchStrikes = 0
            return DialogueTurnOutcome.SlotCorrection(slot, value, "Got it, filtering for $value.")
        }

        val current = candidates[cursor]

        // Cancel must match the whole utterance, so "stop" alone ends the session but "add stop"
        // reaches the next check.
        if (CANCEL_REGEX.containsMatchIn(norm)) {
            reset()
            return DialogueTurnOutcome.Cancelled()
        }
        if (ADD_STOP_REGEX.containsMatchIn(norm)) {
            reset()
            return DialogueTurnOutcome.AddAsStop(current, "Adding ${current.title} as a stop.")
        }
        // Yes is anchored at the start of the utterance; selecting or adding resets the session
        // first, so these outcomes carry the candidate captured before the reset.
        if (YES_REGEX.containsMatchIn(norm)) {
            reset()
            return DialogueTurnOutcome.SelectNavigate(current, "Starting guidance to ${current.title}.")
        }
        if (NEXT_REGEX.containsMatchIn(norm)) {
            noMatchStrikes = 0
            // At the last item the cursor stays put and the user is reminded of the current
            // choice.
            if (cursor + 1 < candidates.size) {
                cursor++
                val next = candidates[cursor]
                val distLabel = next.distanceKm?.let { String.format(Locale.US, ", %.0f kilometres away", it) } ?: ""
                return DialogueTurnOutcome.Speak("Next is ${next.title}$distLabel. Yes, next, details, or cancel?")
            }
            return DialogueTurnOutcome.Speak("That was the last option. Say yes for ${current.title}, list, or cancel.")
        }
        if (PREV_REGEX.containsMatchIn(norm)) {
            noMatchStrikes = 0
            // When already at the first item, previous just repeats it.
            if (Regex("\\bfirst\\s+one\\b").containsMatchIn(norm)) cursor = 0 else if (cursor > 0) cursor--
            val prev = candidates[cursor]
            return DialogueTurnOutcome.Speak("Back to ${prev.title}. Yes, next, details, or cancel?")
        }
        if (LIST_REGEX.containsMatchIn(norm)) {
            noMatchStrikes = 0
            // Always the first three items, whatever the cursor, e.g. "1: A. 2: B. 3: C".
            val top = candidates.take(3).mapIndexed { idx, c -> "${idx + 1}: ${c.title}" }.joinToString(". ")
            return DialogueTurnOutcome.Speak("Top options: $top. Say yes for ${current.title}, next, or cancel.")
        }
        if (DETAILS_REGEX.containsMatchIn(norm)) {
            noMatchStrikes = 0
            // Falls back to the non-blank subtitle and town joined with " in ", e.g. "Rest area in
            // Bega"; when all three are blank a fixed line is used.
            val detailSource = current.detailsText.ifBlank { listOf(current.subtitle, current.town).filter { it.isNotBlank() }.joinToString(" in ") }
            val detailText = if (detailSource.isBlank()) "No extra details on file." else detailSource
            return DialogueTurnOutcome.Speak("${current.title}: $detailText. Say yes to go, next, or cancel.")
        }
        return DialogueTurnOutcome.NotHandled
    }

    /**
     * The first miss asks again. A second miss while moving with a candidate resets the counter
     * and repeats the choices, so a moving session is never dropped for misses alone. A second
     * miss otherwise cancels and clears the session.
     */
    fun recordNoMatchStrike(isMoving: Boolean): DialogueTurnOutcome {
        noMatchStrikes++
        val current = currentCandidate
        return when {
            noMatchStrikes >= 2 && isMoving && current != null -> {
                noMatchStrikes = 0
                DialogueTurnOutcome.Speak("Road noise is heavy. Say yes for ${current.title}, next for another, or cancel.")
            }
            noMatchStrikes >= 2 -> {
                reset()
                DialogueTurnOutcome.Cancelled("Let's leave it there for now. Say Hey Hitch whenever you need me.")
            }
            else -> DialogueTurnOutcome.Speak("Didn't catch that over road noise — try again.")
        }
    }

    fun reset() {
        candidates = emptyList()
        cursor = 0
        noMatchStrikes = 0
        isActive = false
    }

    companion object {
        private val YES_REGEX = Regex("^(?:yes|yeah|yep|yup|go(?!\\s+back\\b)|go\\s+ahead|navigate|take\\s+me\\s+there|do\\s+it|ok|okay)\\b")
        private val NEXT_REGEX = Regex("\\b(?:next|another|other\\s+one|second|skip)\\b")
        private val PREV_REGEX = Regex("\\b(?:previous|go\\s+back|first\\s+one)\\b")
        private val LIST_REGEX = Regex("\\b(?:list|read\\s+them|options|what\\s+else)\\b")
        private val DETAILS_REGEX = Regex("\\b(?:details|more\\s+info|tell\\s+me\\s+more|amenities)\\b")
        private val ADD_STOP_REGEX = Regex("\\b(?:add\\s+as\\s+a?\\s*stop|add\\s+stop|waypoint)\\b")
        private val CANCEL_REGEX = Regex("^(?:no|nah|cancel|never\\s+mind|stop|forget\\s+it)$")
        /**
         * Checked first in parseOneSlotCorrection so that place phrases become a town slot rather
         * than being matched on keywords.
         */
        private val CORRECTION_IN_TOWN_REGEX = Regex("^(?:no|nah|actually|make\\s+it),?\\s+(?:in|near|around)\\s+(.+)$")
        private val CORRECTION_PREFIX_REGEX = Regex("^(?:no|nah|actually|make\\s+it),?\\s+(.+)$")

        /**
         * Parses a common one-slot correction phrase into a slot key and value.
         */
        internal fun parseOneSlotCorrection(norm: String): Pair<String, String>? {
            // e.g. "no, near the harbour" / "actually in town"
            val townMatch = CORRECTION_IN_TOWN_REGEX.find(norm)
            if (townMatch != null) {
                // e.g. "nah, near the harbour" yields town = "the harbour".
                val town = townMatch.groupValues[1].trim()
                if (town.isNotEmpty()) return "town" to town
            }

            val simplePhrase = CORRECTION_PREFIX_REGEX.find(norm)?.groupValues?.get(1)?.trim()
            if (simplePhrase != null) {
                // Keywords are matched as substrings in this order, so the first hit wins; "no
                // thanks" matches the prefix but no keyword and gives null.
                return when {
                    simplePhrase.contains("free") -> "fee_type" to "free"
                    simplePhrase.contains("pet") || simplePhrase.contains("dog") -> "amenity" to "pet_friendly"
                    simplePhrase.contains("power") -> "amenity" to "power"
                    simplePhrase.contains("shower") -> "amenity" to "shower"
                    simplePhrase.contains("unleaded") -> "fuel_type" to "unleaded"
                    simplePhrase.contains("diesel") -> "fuel_type" to "diesel"
                    simplePhrase.contains("lpg") -> "fuel_type" to "lpg"
                    simplePhrase.contains("closer") || simplePhrase.contains("nearest") -> "sort_by" to "nearest"
                    simplePhrase.contains("cheaper") || simplePhrase.contains("cheapest") -> "sort_by" to "cheapest"
                    else -> null
                }
            }
            return null
        }
    }
}
