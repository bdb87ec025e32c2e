/*
 * Cleans wake phrases out of speech-recognizer text so only the spoken command is left. stripWake
 * handles one transcript: a pure echo becomes empty, and otherwise WakeWordMatcher is tried before
 * a prefix regex. stripWakeAll decides across all hypotheses together, so one echo-like
 * alternative cannot blank a list that holds a real command.
 */
package studio.calvaro.hitchnav.core.voice

/**
 * Pure helpers for normalising recognizer transcripts that may still
 * contain a leading or stray wake phrase.
 *
 * A transcript whose *entire* contents match
 *   "^\s*play hitch[.,!?;:\s]*$"
 * is treated as a stray wake echo and turned into an empty string so the
 * caller can drop the turn.
 */
object VoiceTranscriptUtils {

    private val STRAY_WAKE_ECHO_REGEX =
        Regex("""^\s*play\s+hitch[.,!?;:\s]*$""", RegexOption.IGNORE_CASE)

    /**
     * Looser than the echo regex, also accepting "play hit" and "play hits"; it is only used to
     * check every hypothesis in stripWakeAll.
     */
    private val STRAY_WAKE_ECHO_OR_VARIANT_REGEX =
        Regex("""^\s*(?:play\s+hitch|play\s+hits?)[.,!?;:\s]*$""", RegexOption.IGNORE_CASE)

    /**
     * Anchored at the start: an optional "so", "ok" or "okay", then a greeting, then "hitch",
     * "hitch nav" or "hitchnav", plus trailing punctuation, so "Hey Hitch, go home" leaves "go
     * home".
     */
    private val LEADING_WAKE_REGEX = Regex(
        """^(?:so\s+|ok\s+|okay\s+)?(?:g'?day|good\s+day|hey|hi|hello|okay|ok)\s+(?:hitch(?:\s*nav)?|hitchnav)[\s,.:;!?-]*""",
        RegexOption.IGNORE_CASE
    )

    /**
     * Strip a leading wake phrase from a recognizer transcript, first with
     * [WakeWordMatcher] and then with a prefix regex.
     */
    fun stripWake(text: String): String {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return ""
        // The pattern must cover the whole string, so "play hitch." returns empty while "play
        // hitch music" goes on to the matcher.
        if (STRAY_WAKE_ECHO_REGEX.containsMatchIn(trimmed)) {
            // Pure wake echo - caller should suppress the turn.
            return ""
        }
        val match = WakeWordMatcher.match(trimmed)
        if (match.matched) return match.trailingCommand.trim()
        // Fallback: strip a leading wake phrase the matcher did not catch.
        val leading = LEADING_WAKE_REGEX.find(trimmed)
        // range.last is inclusive, hence the +1 to start just after the prefix; with no match the
        // trimmed text is returned unchanged.
        return if (leading != null) trimmed.substring(leading.range.last + 1).trim() else trimmed
    }

    /**
     * If the first non-empty hypothesis is a stray wake echo and all of them are
     * wake echoes or close variants, every hypothesis becomes empty; otherwise
     * [stripWake] is applied to each one.
     */
    fun stripWakeAll(hypotheses: List<String>): List<String> {
        // Blank hypotheses are dropped only for this test; the output still has one entry per
        // input, in order.
        val trimmedAlternatives = hypotheses.map { it.trim() }.filter { it.isNotEmpty() }
        // Example: ["play hitch", "play hits"] blanks both, but ["play hits", "play hitch"] does
        // not, because the first hypothesis must match the strict form.
        val isPureWakeEcho = trimmedAlternatives.isNotEmpty() &&
            STRAY_WAKE_ECHO_REGEX.containsMatchIn(trimmedAlternatives.first()) &&
            trimmedAlternatives.all { STRAY_WAKE_ECHO_OR_VARIANT_REGEX.containsMatchIn(it) }
        if (isPureWakeEcho) {
            return hypotheses.map { "" }
        }
        return hypotheses.map { stripWake(it) }
    }
}
