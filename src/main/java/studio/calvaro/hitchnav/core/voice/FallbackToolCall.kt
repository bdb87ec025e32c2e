/*
 * Pairs a tool name with its parsed arguments keyed by argument name.
 */
package studio.calvaro.hitchnav.core.voice

data class FallbackToolCall(
    val name: String,
    val arguments: Map<String, Any?>,
)
