/*
 * Suspending string consumer with an empty body, so every call is a no-op.
 */
package studio.calvaro.hitchnav.core.voice

internal val HitchVoiceConsoleController7: suspend (String) -> Unit = { }
