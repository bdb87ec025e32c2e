package studio.calvaro.hitchnav.core.voice

/** Stage-1 standby lifecycle state (UI + logic gate). */
enum class WakeWordStatus {
    /** Feature off or no microphone permission. */
    DISABLED,
    /** User silenced wake detection. */
    MUTED,
    /** Paused because the app is in the background. */
    BACKGROUND_PAUSED,

    /**
     * Paused while TTS speaks and for a short tail afterwards, including the
     * settle time after stage-2 capture releases the mic.
     */
    TTS_LOCKOUT,
    /** Stage-2 command capture owns the mic. */
    CAPTURING_COMMAND,
    /** Passively armed, listening for the wake phrase. */
    ARMED,
    /** Wake-word model is not available. */
    MODEL_UNAVAILABLE,
}
