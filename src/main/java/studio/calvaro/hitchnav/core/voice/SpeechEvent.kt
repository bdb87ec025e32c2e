/*
 * Timestamped spoken message with an optional priority lane, null when unset.
 */
package studio.calvaro.hitchnav.core.voice

data class SpeechEvent(
    val timestampMs: Long,
    val message: String,
    val priority: SpeechPriority? = null,
)
