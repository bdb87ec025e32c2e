/*
 * Default suspending text sink that ignores its argument and does nothing.
 */
package studio.calvaro.hitchnav.core.voice

internal val HitchVoiceConsoleController14: suspend (String) -> Unit = { }
