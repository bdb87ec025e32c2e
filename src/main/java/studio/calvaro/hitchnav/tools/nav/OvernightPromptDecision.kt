/*
 * Immutable result of a cutoff check: whether to prompt, labels, message and an optional projected
 * stop point.
 */
package studio.calvaro.hitchnav.tools.nav

data class OvernightPromptDecision(
    val shouldPrompt: Boolean,
    val alreadyPastCutoff: Boolean = false,
    val cutoffLabel: String = "",
    val etaLabel: String = "",
    val promptMessage: String = "",
    val projectedStopLat: Double? = null,
    val projectedStopLon: Double? = null,
    val distanceToStopKm: Double = 0.0,
)
