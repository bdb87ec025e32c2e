/*
 * Safety check outcome; defaults mean no warning, offline source.
 */
package studio.calvaro.hitchnav.tools.tracer

data class DirectSafetyCheckResult(
    val hasWarning: Boolean = false,
    val summary: String? = null,
    val source: String = "offline"
)
