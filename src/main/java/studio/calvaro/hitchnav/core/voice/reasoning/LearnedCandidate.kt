/*
 * Four required strings bundled as one value, carried in HitchResponsePlan.learnedCandidate.
 */
package studio.calvaro.hitchnav.core.voice.reasoning

data class LearnedCandidate(
    val rawAsrText: String,
    val normalizedKey: String,
    val frameJson: String,
    val source: String,
)
