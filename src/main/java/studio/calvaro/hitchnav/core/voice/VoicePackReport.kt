/*
 * Carries one snapshot of a voice-pack check: the outcome status, engine and voice details, local
 * AU voice lists and a summary text; initStatusLabel defaults to the status's enum name.
 */
package studio.calvaro.hitchnav.core.voice

data class VoicePackReport(
    val status: VoicePackStatus,
    val activeEnginePackage: String?,
    val isUsingGoogleTts: Boolean,
    val activeVoiceName: String?,
    val isActiveVoiceOffline: Boolean,
    val isTargetVoiceInstalled: Boolean,
    val installedLocalAuVoices: List<String>,
    val uninstalledLocalAuVoices: List<String>,
    val summaryMessage: String,
    val initStatusLabel: String = status.name,
    val activeLocaleTag: String? = null,
    val mediaVolumePercent: Int? = null
)
