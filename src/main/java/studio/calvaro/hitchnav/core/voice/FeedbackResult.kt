/*
 * Bundles a feedback kind, optional corrected utterance and mic-reopen flag.
 */
package studio.calvaro.hitchnav.core.voice

data class FeedbackResult(
    val type: FeedbackType = FeedbackType.NONE,
    val correctedUtterance: String? = null,
    val reopenMic: Boolean = false,
)
