/*
 * Decides whether stage-1 wake-word listening may run, from caller-set flags and two deadlines.
 * TTS and stage-2 callbacks push those deadlines forward. computeStatus folds everything into one
 * WakeWordStatus by fixed priority, and shouldCaptureAudio allows audio only on ARMED. All nowMs
 * values must come from the same clock.
 */
package studio.calvaro.hitchnav.core.voice

/**
 * Gate that decides whether stage-1 wake-word detection may listen.
 * All timing is passed in as nowMs.
 */
class WakeWordGate(
    private val ttsLockoutDurationMs: Long = TTS_ECHO_LOCKOUT_MS,
) {
    var isEnabled: Boolean = false
        set(value) {
            field = value
            // Disabling also clears a quick mute, so re-enabling starts unmuted.
            if (!value) {
                isQuickMuted = false
            }
        }

    var isQuickMuted: Boolean = false
    var isAppForeground: Boolean = false
    var hasMicPermission: Boolean = false
    var isTtsSpeaking: Boolean = false
        private set
    var ttsLockoutUntilMs: Long = 0L
        private set
    var isStage2Capturing: Boolean = false
        private set
    var stage2CooldownUntilMs: Long = 0L
        private set
    var isModelAvailable: Boolean = true

    fun setStage2Capturing(capturing: Boolean, nowMs: Long? = null) {
        val wasActive = isStage2Capturing
        isStage2Capturing = capturing
        // The settle window starts only on a true-to-false change with a time given; a release at
        // 5000 keeps listening off until 5350. A null nowMs leaves the old deadline.
        if (wasActive && !capturing && nowMs != null) {
            stage2CooldownUntilMs = nowMs + STAGE2_RELEASE_SETTLE_MS
        }
    }

    fun onTtsSpeakingChanged(speaking: Boolean, nowMs: Long) {
        if (speaking) {
            isTtsSpeaking = true
            // MAX_VALUE keeps nowMs < ttsLockoutUntilMs true for as long as speech lasts.
            ttsLockoutUntilMs = Long.MAX_VALUE
            return
        }
        // Only a speaking-to-silent change starts the tail, so repeated stop events never extend
        // it; a stop at 10000 locks out until 10400.
        if (isTtsSpeaking) {
            isTtsSpeaking = false
            ttsLockoutUntilMs = nowMs + ttsLockoutDurationMs
        }
    }

    fun remainingTtsLockoutMs(nowMs: Long): Long {
        if (isTtsSpeaking) {
            // While speaking, reports the tail still to come instead of the MAX_VALUE gap.
            return ttsLockoutDurationMs
        }
        return (ttsLockoutUntilMs - nowMs).coerceAtLeast(0L)
    }

    /**
     * With TTS lockout until 1400, stage-2 cooldown until 1350 and now at 1000, this returns 400.
     */
    fun remainingCooldownMs(nowMs: Long): Long =
        maxOf(
            remainingTtsLockoutMs(nowMs),
            (stage2CooldownUntilMs - nowMs).coerceAtLeast(0L),
        )

    /**
     * The first true branch wins, so a muted background app reports MUTED, and either cooldown
     * reports TTS_LOCKOUT.
     */
    fun computeStatus(nowMs: Long): WakeWordStatus = when {
        !isEnabled || !hasMicPermission -> WakeWordStatus.DISABLED
        !isModelAvailable -> WakeWordStatus.MODEL_UNAVAILABLE
        isQuickMuted -> WakeWordStatus.MUTED
        !isAppForeground -> WakeWordStatus.BACKGROUND_PAUSED
        isStage2Capturing -> WakeWordStatus.CAPTURING_COMMAND
        isTtsSpeaking || nowMs < ttsLockoutUntilMs || nowMs < stage2CooldownUntilMs ->
            WakeWordStatus.TTS_LOCKOUT
        else -> WakeWordStatus.ARMED
    }

    fun shouldCaptureAudio(nowMs: Long): Boolean =
        computeStatus(nowMs) == WakeWordStatus.ARMED

    companion object {
        const val TTS_ECHO_LOCKOUT_MS: Long = 400L
        const val STAGE2_RELEASE_SETTLE_MS: Long = 350L
    }
}
