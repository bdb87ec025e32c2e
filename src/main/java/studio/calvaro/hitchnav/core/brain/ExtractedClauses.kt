/*
 * What BrainClauseExtractor pulls out of an utterance: the text left once the spatial clause is
 * cut off, the spatial clause itself, the negated constraints, and the compound nouns it protected.
 */
package studio.calvaro.hitchnav.core.brain

data class ExtractedClauses(
    val strippedText: String,
    val spatial: SpatialClause?,
    val negations: Set<NegatedConstraint>,
    val protectedNouns: List<String>,
)
