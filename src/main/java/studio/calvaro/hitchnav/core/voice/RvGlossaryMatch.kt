/*
 * Ties a glossary entry to the IntRange recorded as its match.
 */
package studio.calvaro.hitchnav.core.voice

data class RvGlossaryMatch(
    val entry: RvGlossaryEntry,
    val matchedRange: IntRange,
)
