/*
 * Turn outcome: handled=false leaves the utterance to other handlers; expectReply requests
 * follow-up.
 */
package studio.calvaro.hitchnav.core.voice

data class VoiceErrorReportTurnResult(
    val handled: Boolean,
    val replyText: String = "",
    val expectReply: Boolean = false,
    val submittedReport: QueuedPoiErrorReport? = null,
)
