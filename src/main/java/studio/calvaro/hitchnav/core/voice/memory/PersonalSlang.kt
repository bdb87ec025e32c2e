package studio.calvaro.hitchnav.core.voice.memory

/**
 * 用户确认过的一条专属说法（slang）及其意义框架。
 */
data class PersonalSlang(
    val id: Long,
    val phrase: String,
    val normalizedKey: String,
    val meaningFrameJson: String,
    val source: String,
    val confirmCount: Int,
    val rejectCount: Int,
    val updatedAtMs: Long,
)
