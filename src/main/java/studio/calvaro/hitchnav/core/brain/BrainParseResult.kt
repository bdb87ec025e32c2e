/*
 * Holds one parse outcome: match flag, universe, pass name, action mode, score and elapsed time,
 * plus optional extracted details.
 */
package studio.calvaro.hitchnav.core.brain

/**
 * Only the first six fields are required; the rest default to null or empty, so a result sets just
 * what was found.
 */
data class BrainParseResult(
    val matched: Boolean,
    val universe: String,
    val passName: String,
    val actionMode: BrainActionMode,
    val score: Double,
    val elapsedMs: Long,
    val concept: BrainConcept? = null,
    val matchedTerm: String? = null,
    val brand: String? = null,
    val carrier: String? = null,
    val place: BrainPlace? = null,
    val modifiers: List<String> = emptyList(),
    val fuelLog: BrainFuelLogPayload? = null,
    val controlType: String? = null,
    val confirmationPrompt: String? = null,
    val adaptationRawNorm: String? = null,
    val adaptationType: String? = null,
    val adaptationValue: String? = null,
    val bestGuessSummary: String? = null,
    val negatedConstraints: Set<NegatedConstraint> = emptySet(),
    val spatialClause: SpatialClause? = null
)
