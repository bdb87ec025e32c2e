/*
 * Holds one route's minimum speech length, silence thresholds and settle delay in milliseconds for
 * a turn.
 */
package studio.calvaro.hitchnav.core.audio

data class AdaptiveSilenceProfile(
    val route: CabAudioRoute,
    val isConfirmationTurn: Boolean,
    val minSpeechLengthMs: Long,
    val possiblyCompleteSilenceMs: Long,
    val completeSilenceMs: Long,
    val settleDelayMs: Long,
)
