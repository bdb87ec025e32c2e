package studio.calvaro.hitchnav.core.voice.memory

/** Exact raw ASR transcript with its confirmed intent, concepts and optional place. */
data class PersonalAsrFix(
    val id: Long,
    val rawAsrText: String,
    val normalizedKey: String,
    val confirmedIntent: String,
    val confirmedConceptsJson: String,
    val confirmedPlace: String?,
    val confirmCount: Int,
    val rejectCount: Int,
    val updatedAtMs: Long,
)
