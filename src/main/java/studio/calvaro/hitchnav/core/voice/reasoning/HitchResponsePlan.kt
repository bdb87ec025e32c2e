/*
 * Describes one voice response as data: a template key with string arguments, fallback text, and
 * an optional UI action, pending confirmation, learned candidate, tool call and updated last-turn
 * context. The companion holds the string constants for template keys, UI actions and safety
 * tiers, and safetyTier defaults to the read-only tier.
 */
package studio.calvaro.hitchnav.core.voice.reasoning

import studio.calvaro.hitchnav.core.voice.HitchVoiceIntent

/**
 * Only templateKey and fallbackText lack defaults; every other field falls back to an empty map,
 * null, SAFETY_READ_ONLY or false.
 */
data class HitchResponsePlan(
    val templateKey: String,
    val args: Map<String, String> = emptyMap(),
    val fallbackText: String,
    val uiAction: String? = null,
    val pendingConfirmation: PendingConfirmation? = null,
    val learnedCandidate: LearnedCandidate? = null,
    val toolCall: HitchVoiceIntent.ToolCall? = null,
    /** READ_ONLY | CONFIRM_REQUIRED | BLOCKED_WHILE_MOVING | OPEN_ONLY_NO_AUTO_COMPLETE */
    val safetyTier: String = SAFETY_READ_ONLY,
    val updatedLastTurn: LastTurnContext? = null,
    val expectReply: Boolean = false,
) {
    companion object {
        /**
         * Template keys are matched by exact text, so changing a value changes which key any
         * stored or compared plan carries.
         */
        const val TEMPLATE_CLARIFY = "clarify"
        const val TEMPLATE_NONE = "none"
        const val TEMPLATE_CLEARANCE = "clearance_status"
        const val TEMPLATE_AUDIO = "audio_control"
        const val TEMPLATE_TEACH_PHRASE = "teach_voice_phrase"
        const val TEMPLATE_WHERE_AM_I = "where_am_i_location"
        const val TEMPLATE_FATIGUE_STOP = "driver_fatigue_rest_stop"
        const val TEMPLATE_FIND_STOP = "find_stop"
        const val TEMPLATE_DUSK_FEASIBLE = "dusk_arrival_feasible"
        const val TEMPLATE_DUSK_LATE = "dusk_arrival_after_sunset"
        const val TEMPLATE_BREAKDOWN = "vehicle_breakdown_roadside"
        const val TEMPLATE_CHECKLIST_OPEN = "checklist_open_only"
        const val TEMPLATE_AHEAD_BRIEFING = "ahead_copilot_briefing"
        const val TEMPLATE_COVERAGE = "coverage_status"
        const val TEMPLATE_ROADSIDE = "roadside_help"
        const val TEMPLATE_CONFIRM = "confirm_required"
        const val TEMPLATE_CONFIRMATION_DECLINED = "confirmation_declined"
        const val TEMPLATE_BLOCKED_MOVING = "blocked_while_moving"

        /**
         * These UI action strings fit the nullable uiAction field.
         */
        const val UI_OPEN_ANTENNA = "open_antenna"
        const val UI_OPEN_MAP = "open_map"
        const val UI_OPEN_UHF = "open_uhf"
        const val UI_OPEN_TRACER = "open_tracer"
        const val UI_OPEN_COVERAGE = "open_coverage"
        const val UI_OPEN_GARAGE = "open_garage"
        const val UI_OPEN_ROADSIDE = "open_roadside"

        /**
         * These four values are the ones the safetyTier doc comment lists; SAFETY_OPEN_ONLY stores
         * the long form OPEN_ONLY_NO_AUTO_COMPLETE, not its constant name.
         */
        const val SAFETY_READ_ONLY = "READ_ONLY"
        const val SAFETY_CONFIRM_REQUIRED = "CONFIRM_REQUIRED"
        const val SAFETY_BLOCKED_WHILE_MOVING = "BLOCKED_WHILE_MOVING"
        const val SAFETY_OPEN_ONLY = "OPEN_ONLY_NO_AUTO_COMPLETE"
    }
}
