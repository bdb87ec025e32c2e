package studio.calvaro.hitchnav.core.dialogue

/**
 * Result of applying one follow-up turn against the active follow-up session.
 */
sealed interface DialogueTurnOutcome {

    /** User is still filling slots — speak this prompt and keep listening. */
    data class Speak(val prompt: String, val expectReply: Boolean = true) : DialogueTurnOutcome

    /**
     * Follow-up path declined the utterance — caller should run the full intent pipeline.
     */
    data object NotHandled : DialogueTurnOutcome

    /** User chose a candidate to add as a stop. */
    data class AddAsStop(val candidate: DialogueCandidate, val spokenConfirm: String) : DialogueTurnOutcome

    /** User correcting a slot — carries the slot name, its new value and the spoken acknowledgement. */
    data class SlotCorrection(
        val slotName: String,
        val slotValue: String,
        val spokenAck: String
    ) : DialogueTurnOutcome

    /** User chose a candidate to navigate to. */
    data class SelectNavigate(val candidate: DialogueCandidate, val spokenConfirm: String) : DialogueTurnOutcome

    /** Follow-up cancelled by the user. */
    data class Cancelled(val spokenAck: String = "No worries.") : DialogueTurnOutcome
}
