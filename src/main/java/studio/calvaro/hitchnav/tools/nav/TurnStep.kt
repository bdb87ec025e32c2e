/*
 * Immutable record of one route maneuver: its position, instruction text and road, leg distance
 * and duration, and optional cumulative distance.
 */
package studio.calvaro.hitchnav.tools.nav

data class TurnStep(
    val index: Int,
    val instruction: String,
    val roadName: String,
    val maneuverType: String,
    val modifier: String,
    val lat: Double,
    val lon: Double,
    val distanceMeters: Double,
    val durationSeconds: Double,
    /** Cumulative route distance when the maneuver occurs; NaN when not set. */
    val cumulativeMetersAtManeuver: Double = Double.NaN,
)
