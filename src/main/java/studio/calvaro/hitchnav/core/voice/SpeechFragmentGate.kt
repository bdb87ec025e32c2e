/*
 * Decides whether a transcript is worth translating: after stripWake, lowercasing and splitting on
 * whitespace and punctuation, multi-word text passes and a lone word passes only if allowlisted.
 */
package studio.calvaro.hitchnav.core.voice

object SpeechFragmentGate {
    /**
     * Single-word utterances that are still worth translating; any other lone word is treated as a fragment.
     */
    private val SINGLE_WORD_ALLOWLIST: Set<String> = setOf(
        "mute",
        "unmute",
        "stop",
        "cancel",
        "repeat",
        "weather",
        "fuel",
        "backtrack",
        "roadside",
    )

    private val WORD_SPLIT_REGEX = Regex("[\\s\\p{Punct}]+")

    fun shouldTranslate(text: String): Boolean {
        val base = VoiceTranscriptUtils.stripWake(text).lowercase().trim()
        if (base.isEmpty()) return false
        // A base of "stop!" gives [stop] and passes, "hello" fails, and punctuation-only input
        // leaves no words.
        val words = base.split(WORD_SPLIT_REGEX).map { it.trim() }.filter { it.isNotEmpty() }
        if (words.isEmpty()) return false
        return if (words.size == 1) {
            words.first() in SINGLE_WORD_ALLOWLIST
        } else {
            true
        }
    }
}
