/*
 * Holds a display coordinate, whether it was snapped, and its distance to the trail in meters.
 */
package studio.calvaro.hitchnav.tools.tracer

data class SnappedDisplayPoint(
    val lat: Double,
    val lon: Double,
    val isSnapped: Boolean,
    val distanceToTrailMeters: Double,
)
