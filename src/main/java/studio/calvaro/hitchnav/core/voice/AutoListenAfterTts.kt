/*
 * Reopens speech recognition on its own after a spoken prompt ends, first waiting out the echo
 * lockout. It gives up and clears mic-tap support if the controller is destroyed, backgrounded,
 * cancelled, still speaking or already listening, and it allows one automatic retry listen in a
 * row at most.
 */
package studio.calvaro.hitchnav.core.voice

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun HitchVoiceConsoleController.autoListenAfterTts(isRetryPrompt: Boolean) {
    if (ttsEchoLockoutMs > 0L) {
        delay(ttsEchoLockoutMs)
    }
    if (isDestroyed || !isCurrentlyInForeground() || manualCancelRequested || speechQueue.state.value.isSpeaking || _state.value.phase == VoiceConsolePhase.LISTENING) {
        stage2CaptureHook(false)
        _state.update { it.copy(supportsMicTap = false) }
        return
    }
    if (isRetryPrompt) {
        // A retry prompt reopens the mic only while the counter is 0; the first retry sets it to
        // 1, so a second retry in a row ends the turn.
        if (consecutiveRetryListens >= 1) {
            stage2CaptureHook(false)
            _state.update { it.copy(supportsMicTap = false) }
            return
        }
        consecutiveRetryListens += 1
        isAutoRetryListening = true
    } else {
        isAutoRetryListening = false
    }
    // Any exception from tearing down the old recognizer is swallowed, so the reference is still
    // cleared before a fresh start.
    runCatching {
        recognizer?.cancel()
        recognizer?.destroy()
    }
    recognizer = null
    isAutoReopenListening = true
    // auto_reopen diagnostics: stamp the STT listen start and log the latency
    // from the TTS-completion stamp.
    autoReopenStartListeningNs = System.nanoTime()
    // Example: TTS done at 1_000_000_000 ns and listen start at 1_250_000_000 ns logs 250 ms; an
    // unset stamp logs 0.
    val autoReopenLatencyMs = if (autoReopenTtsDoneNs > 0L) ((autoReopenStartListeningNs - autoReopenTtsDoneNs) / 1_000_000L).coerceAtLeast(0L) else 0L
    val confirmModeForReopen = isAwaitingConfirmation() && !isRetryPrompt
    safeConsoleLogI("auto_reopen startListening (+${autoReopenLatencyMs}ms) confirm=$confirmModeForReopen")
    // Play the reopen chime before the mic starts listening.
    runCatching { chimePlayer?.invoke() }
    if (!startListeningInternal(captureContextSnapshot = true, allowTtsFocusRetry = true, isAutoConfirmation = confirmModeForReopen)) {
        isAutoRetryListening = false
        isAutoReopenListening = false
        // The immediate open failed: complete the turn now.
        stage2CaptureHook(false)
        _state.update { it.copy(supportsMicTap = false) }
    }
}
