/*
 * Mutable hash maps keyed by lookup text; nullable value types let a stored null mark a miss apart
 * from an absent key.
 */
package studio.calvaro.hitchnav.core.brain

/**
 * Memoization of term and place lookups.
 */
class BrainTurnCache {
    val exactTerms = HashMap<String, BrainTerm?>()
    val resolvedTerms = HashMap<String, TermLookupHit?>()
    val exactPlaces = HashMap<String, List<BrainPlace>>()
    val resolvedPlaces = HashMap<String, PlaceLookupHit?>()
    var tier2BoxPlaces: List<BrainPlace>? = null
}
