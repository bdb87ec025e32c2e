/*
 * Suspending tool-call handler that never handles a call and always yields null.
 */
package studio.calvaro.hitchnav.core.voice

internal val HitchVoiceConsoleController3: suspend (HitchVoiceIntent.ToolCall) -> String? = { null }
