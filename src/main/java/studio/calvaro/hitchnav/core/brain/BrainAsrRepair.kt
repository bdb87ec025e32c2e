package studio.calvaro.hitchnav.core.brain

/**
 * Data model for a database-driven ASR (Automatic Speech Recognition) phonetic correction rule.
 */
data class BrainAsrRepair(
    val id: Long,
    val lang: String,
    val universe: String,
    val wrongNorm: String,
    val canonicalNorm: String,
    val confidencePenalty: Double
)
