/*
 * Pairs an optional term with its match score and pass.
 */
package studio.calvaro.hitchnav.core.brain

data class TermLookupHit(
    val term: BrainTerm?,
    val score: Double,
    val pass: Int
)
