package studio.calvaro.hitchnav.core.voice

/** One queued utterance with id and enqueue timestamp. */
data class SpeechUtterance(
    val id: String,
    val originalText: String,
    val spokenText: String,
    val priority: SpeechPriority,
    val enqueuedAtMs: Long
)
