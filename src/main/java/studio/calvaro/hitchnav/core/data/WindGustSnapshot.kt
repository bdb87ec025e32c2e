/*
 * Holds one wind reading and classifies it by gust speed only, then builds a one-line awning and
 * towing advisory from the rounded values.
 */
package studio.calvaro.hitchnav.core.data

import kotlin.math.roundToInt

data class WindGustSnapshot(
    val windSpeedKmh: Double,
    val windGustsKmh: Double,
    val fetchedAtMs: Long = System.currentTimeMillis(),
) {
    val severity: WindSeverity
        get() = when {
            // Gusts of 30 with wind 10 rate BREEZY, and 49.9 is still BREEZY.
            windGustsKmh >= 50.0 -> WindSeverity.STRONG
            windGustsKmh >= 30.0 -> WindSeverity.BREEZY
            else -> WindSeverity.CALM
        }

    fun plainSummary(): String {
        val gusts = windGustsKmh.roundToInt()
        val wind = windSpeedKmh.roundToInt()
        return when (severity) {
            WindSeverity.STRONG ->
                "Strong gusts $gusts km/h (wind $wind km/h) — roll awning in & watch crosswinds"
            WindSeverity.BREEZY ->
                "Breezy gusts $gusts km/h (wind $wind km/h) — peg down awning & take care towing"
            // The calm text leads with the wind speed, while the other texts lead with gusts.
            WindSeverity.CALM ->
                "Calm breeze $wind km/h (gusts $gusts km/h) — awning friendly"
        }
    }
}
