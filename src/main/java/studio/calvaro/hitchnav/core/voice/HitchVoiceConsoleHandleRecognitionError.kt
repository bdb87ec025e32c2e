/*
 * After a delay, restarts listening from a recognition error, keeping the recovery and
 * confirmation modes, unless the console was destroyed, cancelled, or left listening.
 */
package studio.calvaro.hitchnav.core.voice

import kotlinx.coroutines.delay

internal suspend fun HitchVoiceConsoleController.handleRecognitionError(delayMs: Long) {
    delay(delayMs)
    if (_state.value.phase == VoiceConsolePhase.LISTENING && !isDestroyed && !manualCancelRequested) {
        startListeningInternal(
            playIntro = false,
            isRecovery = isAutoReopenListening,
            isConfirmation = activeListeningIsConfirmation,
        )
    }
}
