/*
 * Result of one wake-phrase check; when nothing matched, matchedVariant is null and
 * trailingCommand is empty.
 */
package studio.calvaro.hitchnav.core.voice

data class WakeWordMatch(
    val matched: Boolean,
    val matchedVariant: String? = null,
    /** Text following the wake phrase on the same utterance, when present. */
    val trailingCommand: String = "",
)
