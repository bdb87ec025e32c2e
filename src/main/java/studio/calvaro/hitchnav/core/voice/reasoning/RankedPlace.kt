/*
 * Weights habit 65% and distance 35%, so scores 1.0 and 0.0 total 0.65.
 */
package studio.calvaro.hitchnav.core.voice.reasoning

data class RankedPlace(
    val place: ReasoningPlace,
    val habitScore: Double,
    val distanceScore: Double,
) {
    val totalScore: Double get() = habitScore * 0.65 + distanceScore * 0.35
}
