package studio.calvaro.hitchnav.core.voice.memory

/**
 * 语音习惯先验：按上下文与偏好键累计的接受/拒绝次数。
 */
data class VoiceHabitPrior(
    val contextKey: String,
    val preferenceKey: String,
    val acceptCount: Int,
    val rejectCount: Int,
    val updatedAtMs: Long,
)
