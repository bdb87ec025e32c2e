package studio.calvaro.hitchnav.core.audio

/**
 * Result of checking both offline TTS (voice speaking) and STT (listening) readiness for the rural outback.
 *
 * @property isSttAvailable True if SpeechRecognizer reports recognition as available.
 * @property isTtsOfflineAuReady True if an English (Australia) Voice II is ready OR a local Australian fallback.
 * @property isTargetVoiceIiInstalled True if the specific target Voice II pack is installed.
 * @property isFullyOfflineReady True if both listening and speaking can run locally with zero signal.
 * @property plainSummary A short, plain status sentence.
 * @property parkedWifiChecklist The actionable Android settings steps to complete while parked with Wi-Fi.
 */
data class OfflineSpeechReadinessReport(
    val isSttAvailable: Boolean,
    val isTtsOfflineAuReady: Boolean,
    val isTargetVoiceIiInstalled: Boolean,
    val isFullyOfflineReady: Boolean,
    val plainSummary: String,
    val parkedWifiChecklist: List<OfflineSetupStep>
)
