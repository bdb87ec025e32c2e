/*
 * Snapshot of wake-word settings, permission state and the current WakeWordStatus, with one
 * derived flag.
 */
package studio.calvaro.hitchnav.core.voice

data class WakeWordUiState(
    val isEnabled: Boolean = false,
    val isQuickMuted: Boolean = false,
    val sensitivity: CabinSensitivity = CabinSensitivity.HIGHWAY,
    val effectiveSensitivity: CabinSensitivity = CabinSensitivity.HIGHWAY,
    val bluetoothPttEnabled: Boolean = false,
    val status: WakeWordStatus = WakeWordStatus.DISABLED,
    val lastDetectedKeyword: String? = null,
    val permissionDeniedHint: String? = null,
    val hasMicPermission: Boolean = false,
) {
    /**
     * True while listening for the phrase or capturing a command; every other status, including
     * TTS_LOCKOUT, gives false.
     */
    val isArmedOrListening: Boolean
        get() = status == WakeWordStatus.ARMED || status == WakeWordStatus.CAPTURING_COMMAND
}
