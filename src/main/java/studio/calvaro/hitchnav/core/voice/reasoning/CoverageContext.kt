package studio.calvaro.hitchnav.core.voice.reasoning

/**
 * Connectivity snapshot: a short summary plus blackspot and patchy-coverage flags.
 */
data class CoverageContext(
    val summary: String,
    val isBlackspot: Boolean,
    val isPatchy: Boolean,
)
