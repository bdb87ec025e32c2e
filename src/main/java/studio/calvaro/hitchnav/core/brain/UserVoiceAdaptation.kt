/*
 * Holds one learned mapping from a normalized phrase to a resolved type and value.
 */
package studio.calvaro.hitchnav.core.brain

data class UserVoiceAdaptation(
    val id: Long,
    val rawNorm: String,
    val universe: String,
    val resolvedType: String,
    val resolvedValue: String,
    val confirmedCount: Int,
    val lastUsedEpochMs: Long
)
