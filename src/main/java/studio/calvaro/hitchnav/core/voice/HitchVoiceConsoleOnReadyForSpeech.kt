/*
 * Plays the soft listening chime once the recognizer reports it is ready for speech.
 */
package studio.calvaro.hitchnav.core.voice

internal fun HitchVoiceConsoleController.onReadyForSpeech() {
    playSoftListeningChime()
}
