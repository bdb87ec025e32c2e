/*
 * ALL gathers every constant in declaration order. MeaningFrameSchema turns ALL into the intent
 * enum of its JSON Schema, so a new constant left out of ALL is not accepted by that schema.
 */
package studio.calvaro.hitchnav.core.voice

/** The intent names a meaning frame can carry. */
object MeaningFrameIntents {
    const val NONE = "NONE"
    const val DRIVER_STATE = "DRIVER_STATE"
    const val VEHICLE_STATE = "VEHICLE_STATE"
    const val NAVIGATE = "NAVIGATE"
    const val FIND_STOP = "FIND_STOP"
    const val CHECK_COVERAGE = "CHECK_COVERAGE"
    const val CHECK_WEATHER_DUSK = "CHECK_WEATHER_DUSK"
    const val CHECK_CLEARANCE = "CHECK_CLEARANCE"
    const val ROADSIDE = "ROADSIDE"
    const val CHECKLIST_OPEN = "CHECKLIST_OPEN"
    const val AUDIO_CONTROL = "AUDIO_CONTROL"
    const val TOOL_ACTION = "TOOL_ACTION"
    const val CLARIFY = "CLARIFY"

    val ALL = setOf(
        NONE, DRIVER_STATE, VEHICLE_STATE, NAVIGATE, FIND_STOP,
        CHECK_COVERAGE, CHECK_WEATHER_DUSK, CHECK_CLEARANCE, ROADSIDE,
        CHECKLIST_OPEN, AUDIO_CONTROL, TOOL_ACTION, CLARIFY
    )
}
