/*
 * Immutable snapshot of the voice console, which starts idle with nothing heard, parsed, replied
 * or failed.
 */
package studio.calvaro.hitchnav.core.voice

data class VoiceConsoleState(
    val phase: VoiceConsolePhase = VoiceConsolePhase.IDLE,
    val rmsDb: Float = 0f,
    val partialTranscript: String = "",
    val lastUtterance: String? = null,
    val lastResult: ParsedIntentResult? = null,
    val replyText: String? = null,
    val suggestedRoute: String? = null,
    val errorMessage: String? = null,
    val expectReply: Boolean = false,
    val hasPartial: Boolean = false,
    val supportsMicTap: Boolean = false,
) {
    /**
     * Whitespace-only text counts as absent, so a blank partial transcript on its own shows no
     * banner.
     */
    val hasBanner: Boolean
        get() = partialTranscript.isNotBlank() ||
            !replyText.isNullOrBlank() ||
            !errorMessage.isNullOrBlank()
}
