package studio.calvaro.hitchnav.core.voice

/** Snapshot of the speech queue. */
data class SpeechQueueState(
    val isReady: Boolean,
    val isSpeaking: Boolean,
    val isMuted: Boolean,
    val activeUtterance: SpeechUtterance?,
    val queuedUtterances: List<SpeechUtterance>,
    val lastSpokenUtterance: SpeechUtterance?,
    val pronunciationCount: Int,
    val voicePack: VoicePackReport,
    val recentEvents: List<SpeechEvent>
)
