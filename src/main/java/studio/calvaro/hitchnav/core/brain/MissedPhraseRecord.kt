/*
 * Holds one unresolved voice phrase with its time, context and best candidate.
 */
package studio.calvaro.hitchnav.core.brain

data class MissedPhraseRecord(
    val createdEpochMs: Long,
    val rawHypotheses: String,
    val lockedUniverse: String?,
    val gpsLat: Double?,
    val gpsLon: Double?,
    val bestGuess: String?,
    val bestScore: Double?
)
