/*
 * Bundles one carrier's coverage figures for a planned route and grades them. Unless a grade is
 * passed in, the constructor derives it through inferGrade. The warning properties read both the
 * raw counts and that grade, so a caller-supplied grade changes which warnings fire.
 */
package studio.calvaro.hitchnav.tools.trip

/**
 * Signal briefing for a planned route on a given carrier.
 */
data class RouteCoverageBriefing(
    val carrierLabel: String,
    val shortCarrierName: String,
    val totalSamples: Int,
    val blackspotSamples: Int,
    val blackspotStretchCount: Int,
    val estimatedBlackspotKm: Double,
    val firstBlackspotAtKm: Double?,
    val isDestinationBlackspot: Boolean,
    val hasOfflineMapForRoute: Boolean,
    val patchySamples: Int = 0,
    val estimatedPatchyKm: Double = 0.0,
    val firstPatchyAtKm: Double? = null,
    val longestBlackspotKm: Double = 0.0,
    val coveredRatio: Double = 1.0,
    val hasVerifiedDropouts: Boolean = false,
    val grade: RouteCoverageGrade =
        inferGrade(
            totalSamples = totalSamples,
            blackspotSamples = blackspotSamples,
            patchySamples = patchySamples,
            blackspotStretchCount = blackspotStretchCount,
            longestBlackspotKm = longestBlackspotKm,
            isDestinationBlackspot = isDestinationBlackspot,
            hasVerifiedDropouts = hasVerifiedDropouts,
        ),
) {
    val hasBlackspots: Boolean
        get() = blackspotSamples > 0 || isDestinationBlackspot

    val hasPatchyFringe: Boolean
        get() = patchySamples > 0

    /**
     * True for any patchy sample, and also for a route graded PATCHY only because of its blackspot
     * stretches.
     */
    val isPatchyRoute: Boolean
        get() =
            patchySamples > 0 ||
                grade == RouteCoverageGrade.PATCHY

    val hasSignalWarning: Boolean
        get() = hasBlackspots || isPatchyRoute || grade == RouteCoverageGrade.BAD

    /**
     * Depends on grade alone, so a route with blackspots but graded OKAY gets no advice; having an
     * offline map for the route suppresses it.
     */
    val needsOfflineMapAdvice: Boolean
        get() =
            (grade == RouteCoverageGrade.PATCHY || grade == RouteCoverageGrade.BAD) &&
                !hasOfflineMapForRoute

    companion object {
        fun inferGrade(
            totalSamples: Int,
            blackspotSamples: Int,
            patchySamples: Int = 0,
            blackspotStretchCount: Int = 0,
            longestBlackspotKm: Double = 0.0,
            isDestinationBlackspot: Boolean = false,
            hasVerifiedDropouts: Boolean = false,
        ): RouteCoverageGrade {
            // Guards the divisions against zero. With no samples, green becomes 1 and coveredRatio
            // 1.0, so only the distance and flag checks can lower the grade from GOOD.
            val total = totalSamples.coerceAtLeast(1)
            val greenSamples = (total - blackspotSamples - patchySamples).coerceAtLeast(0)
            val blackspotRatio = blackspotSamples.toDouble() / total
            val unusableRatio = (blackspotSamples + patchySamples).toDouble() / total
            // Patchy samples count as half covered.
            val coveredRatio = (greenSamples + patchySamples * 0.5) / total
            // Branches run worst first and the first match wins. For example, 10 samples with 2
            // blackspot and 2 patchy give green 6, covered 0.7 and unusable 0.4. That skips BAD,
            // misses coveredRatio < 0.7, then hits unusable >= 0.30, so the grade is PATCHY.
            return when {
                blackspotRatio >= 0.55 ||
                    coveredRatio < 0.30 ||
                    (greenSamples == 0 && patchySamples == 0) ->
                    RouteCoverageGrade.BAD
                coveredRatio < 0.7 ||
                    longestBlackspotKm >= 12.0 ||
                    blackspotStretchCount >= 3 ||
                    unusableRatio >= 0.30 ->
                    RouteCoverageGrade.PATCHY
                // A single blackspot sample, two patchy samples or a blackspot at the destination
                // keeps an otherwise clean route from GOOD.
                hasVerifiedDropouts ||
                    coveredRatio < 0.9 ||
                    longestBlackspotKm >= 4.0 ||
                    blackspotSamples > 0 ||
                    patchySamples >= 2 ||
                    isDestinationBlackspot ->
                    RouteCoverageGrade.OKAY
                else -> RouteCoverageGrade.GOOD
            }
        }
    }
}
