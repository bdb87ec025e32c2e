/*
 * Stops the controller's current listening session through stopListening.
 */
package studio.calvaro.hitchnav.core.voice

private suspend fun HitchVoiceConsoleController.stopListeningAfterFocus() {
    stopListening()
}
