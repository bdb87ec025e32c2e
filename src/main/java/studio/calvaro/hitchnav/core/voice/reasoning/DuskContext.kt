package studio.calvaro.hitchnav.core.voice.reasoning

/**
 * Solar context for the user's position and, when set, the destination.
 *
 * Timestamps are epoch-millis (not LocalTime) so the consumer can format them
 * at render time.
 */
data class DuskContext(
    /** Local sunset (epoch ms), or null when unknown. */
    val sunsetEpochMs: Long?,
    /** Minutes from "now" until local sunset. */
    val minutesUntilLocalSunset: Int?,
    /** Sunset at the destination (epoch ms). */
    val destinationSunsetEpochMs: Long?,
    /** Minutes from destination sunset to "now". */
    val destinationMinutesPastSunset: Int?,
    /** True when "now" falls inside the dusk window. */
    val isInsideDuskWindow: Boolean,
)
