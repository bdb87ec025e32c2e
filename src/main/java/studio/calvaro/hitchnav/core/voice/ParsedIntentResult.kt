/*
 * Carries one intent-parse attempt: status, chosen tool and JSON arguments, timing, plus optional
 * frame, raw response, error and reply.
 */
package studio.calvaro.hitchnav.core.voice

data class ParsedIntentResult(
    val status: IntentParseStatus,
    val toolName: String,
    val argsJson: String,
    val latencyMs: Long,
    val meaningFrame: MeaningFrame? = null,
    val rawResponse: String = "",
    val stageTimings: String = "",
    val errorMessage: String? = null,
    val assistantReply: String? = null,
    val intent: HitchVoiceIntent? = null,
)
