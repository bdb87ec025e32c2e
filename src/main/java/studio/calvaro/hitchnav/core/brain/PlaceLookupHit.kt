/*
 * Pairs an optional place with its match score and pass.
 */
package studio.calvaro.hitchnav.core.brain

data class PlaceLookupHit(
    val place: BrainPlace?,
    val score: Double,
    val pass: Int
)
