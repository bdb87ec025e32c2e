/*
 * Pairs a MeaningFrame with a validity flag and optional reason; the rejected factory builds a
 * placeholder frame that demands clarification, so callers get a usable frame even on failure.
 */
package studio.calvaro.hitchnav.core.voice

/**
 * Result of validating a MeaningFrame JSON against the closed vocabulary.
 */
data class MeaningFrameValidation(
    val frame: MeaningFrame,
    val isValid: Boolean,
    val rejectionReason: String? = null,
) {
    companion object {
        /**
         * A blank localeTag falls back to en-AU; the frame carries intent NONE, no slots and zero
         * confidence.
         */
        fun rejected(reason: String, localeTag: String): MeaningFrameValidation =
            MeaningFrameValidation(
                frame = MeaningFrame(
                    isChatter = true,
                    intent = "NONE",
                    concepts = emptyList(),
                    place = null,
                    timeframe = null,
                    polarity = null,
                    languageDetected = localeTag.ifBlank { "en-AU" },
                    confidence = 0f,
                ),
                isValid = false,
                rejectionReason = reason,
            )
    }
}
