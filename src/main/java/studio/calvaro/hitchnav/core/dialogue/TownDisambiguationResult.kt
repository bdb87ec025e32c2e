/*
 * Holds the three outcomes of a town pick: one town with a reason tag, several candidates with a
 * spoken question, or no match.
 */
package studio.calvaro.hitchnav.core.dialogue

sealed interface TownDisambiguationResult {
    data class Resolved(
        val town: TownCandidate,
        val reason: String,
    ) : TownDisambiguationResult

    data class Ambiguous(
        val candidates: List<TownCandidate>,
        /** Short, speakable prompt built from candidate states. */
        val spokenPrompt: String,
    ) : TownDisambiguationResult

    data object NotFound : TownDisambiguationResult
}
