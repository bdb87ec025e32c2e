/*
 * Immutable record of a prompted tool call: prompt text, tool name with arguments, creation time
 * in milliseconds, optional habit and adaptation keys, and whether more candidates remain.
 */
package studio.calvaro.hitchnav.core.voice.reasoning

data class PendingConfirmation(
    val id: String,
    val prompt: String,
    val toolName: String,
    val arguments: Map<String, Any?>,
    val createdAtMs: Long,
    val habitContextKey: String? = null,
    val habitPreferenceKey: String? = null,
    val adaptationRawNorm: String? = null,
    val adaptationUniverse: String? = null,
    val adaptationType: String? = null,
    val adaptationValue: String? = null,
    val hasMoreCandidates: Boolean = false,
)
