/*
 * After a settle delay, ends listening early and submits a confirmation partial result as the only
 * n-best candidate if it still qualifies.
 */
package studio.calvaro.hitchnav.core.voice

import kotlinx.coroutines.delay

import studio.calvaro.hitchnav.core.audio.CabAudioRoute

internal suspend fun HitchVoiceConsoleController.handlePartialResult(settleMs: Long, normalized: String, activeRoute: CabAudioRoute, displayText: String) {
    delay(settleMs)
    // The state is checked again after the delay: a call whose normalized text no longer equals
    // lastFastCommitMatch does nothing.
    if (!isDestroyed &&
        !fastCommittedThisTurn &&
        activeListeningIsConfirmation &&
        _state.value.phase == VoiceConsolePhase.LISTENING &&
        lastFastCommitMatch == normalized
    ) {
        // The flag is set before any further suspension, so other pending calls this turn fail the
        // check.
        fastCommittedThisTurn = true
        lastFastCommitMatch = null
        fastCommitJob = null
        safeConsoleLogI(
            "asr fast_commit partial=\"$normalized\" settleMs=$settleMs audioRoute=$activeRoute",
        )
        cabAudioFocusCoordinator?.abandonFocus()
        speechCaptureDriver?.stopListening()
        // Teardown errors are ignored so submitNBest still runs.
        try {
            recognizer?.cancel()
            recognizer?.destroy()
        } catch (e: Throwable) {
        }
        recognizer = null
        submitNBest(listOf(displayText))
    }
}
