package studio.calvaro.hitchnav.core.voice.reasoning

/**
 * Accept / reject counts for one preference under one context key.
 * Used by [HabitPriorRanker] to order candidate places.
 */
data class HabitPrior(
    val contextKey: String,
    val preferenceKey: String,
    val acceptCount: Int = 0,
    val rejectCount: Int = 0,
    val updatedAtMs: Long = 0L,
) {
    /** (1+accept) / (1+2*reject), clamped to [0, 1]. Decays with rejects. */
    val score: Double
        get() = ((1 + acceptCount).toDouble() / (1 + 2 * rejectCount).toDouble()).coerceIn(0.0, 1.0)
}
