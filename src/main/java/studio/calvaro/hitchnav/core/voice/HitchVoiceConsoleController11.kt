/*
 * Default tool-call handler that handles nothing and always returns null.
 */
package studio.calvaro.hitchnav.core.voice

internal val HitchVoiceConsoleController11: suspend (HitchVoiceIntent.ToolCall) -> String? = { null }
