/*
 * Bundles a suggestion to buy a little fuel at one station to reach a cheaper one, and renders it
 * as one sentence.
 */
package studio.calvaro.hitchnav.core.data

import java.util.Locale

data class SplashAndDashAdvice(
    val splashStation: CorridorFuelStation,
    val targetCheaperStation: CorridorFuelStation,
    val splashLitresRounded: Int,
    val priceDiffCentsPerLitre: Double,
    val estimatedNetSavingsDollars: Double,
    val targetDistanceKm: Double,
) {
    fun formatRecommendation(): String {
        // Missing net prices show as $0.00; cents are divided by 100, so 189.9 prints as $1.90.
        val splashNet = splashStation.ranked.netPriceCents ?: 0.0
        val targetNet = targetCheaperStation.ranked.netPriceCents ?: 0.0
        // Locale.US keeps a dot as decimal separator; savings round to whole dollars, so 12.6
        // shows as ~$13.
        return String.format(
            Locale.US,
            "Splash ~%d L at %s ($%.2f/L) to reach %s ($%.2f/L) — saves ~$%.0f",
            splashLitresRounded,
            splashStation.ranked.station.name,
            splashNet / 100.0,
            targetCheaperStation.ranked.station.name,
            targetNet / 100.0,
            estimatedNetSavingsDollars,
        )
    }
}
