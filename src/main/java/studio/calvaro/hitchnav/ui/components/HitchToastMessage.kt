package studio.calvaro.hitchnav.ui.components

/**
 * Transient message displayed by [HitchToastHost].
 *
 * @property persistent true → stays until tapped; false → auto-dismisses after
 *   [calculateToastDurationMs].
 * @property isHazard paint with the alert red colour.
 */
data class HitchToastMessage(
    val id: Long = System.currentTimeMillis(),
    val text: String,
    val isHazard: Boolean = false,
    val persistent: Boolean = false,
)
