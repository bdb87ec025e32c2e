package studio.calvaro.hitchnav.core.audio

/** One step of the offline setup checklist. */
data class OfflineSetupStep(
    val title: String,
    val instruction: String,
    val isComplete: Boolean
)
