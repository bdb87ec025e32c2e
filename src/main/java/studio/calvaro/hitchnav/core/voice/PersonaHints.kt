package studio.calvaro.hitchnav.core.voice

/**
 * Contextual hints attached to a persona line.
 */
data class PersonaHints(
    val hasShade: Boolean = false,
    val isCheaperAhead: Boolean = false,
    val isLongStretchNoFuel: Boolean = false,
    val isPatchyCoverageAhead: Boolean = false,
    val isPullThrough: Boolean = false,
    val distanceKm: Double? = null,
    val tempCelsius: Float? = null
)
