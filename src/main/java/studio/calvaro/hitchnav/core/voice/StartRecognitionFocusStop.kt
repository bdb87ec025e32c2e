/*
 * Stops the controller's current listening session through stopListening.
 */
package studio.calvaro.hitchnav.core.voice

internal suspend fun HitchVoiceConsoleController.stopListeningAfterFocus() {
    stopListening()
}
