/*
 * Timeframe values; the schema prepends NONE to these when building its enum.
 */
package studio.calvaro.hitchnav.core.voice

object MeaningFrameTimeframes {
    val ALL = setOf("NOW", "TONIGHT", "TOMORROW", "AHEAD")
}
