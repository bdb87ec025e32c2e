/*
 * Holds a traced coordinate whose millisecond timestamp defaults to 0 and whose altitude in meters
 * defaults to null.
 */
package studio.calvaro.hitchnav.tools.tracer

data class TracerPoint(
    val lat: Double,
    val lon: Double,
    val timestampMs: Long = 0L,
    val altM: Double? = null,
)
