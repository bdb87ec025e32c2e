/*
 * Turns a planned trip into one spoken-style paragraph of plain sentences. buildPreDriveBriefing
 * first trims, blank-filters and de-duplicates its free-text inputs. It then returns either an
 * empty string, a prompt to add stops, a short PARTIAL subset, or the full brief. The full brief
 * runs in fixed order: headline, rig clearance, live road layer, mobile coverage, overnight note
 * and UHF note. Totals come from TripPlannerCalculator, caller-supplied text is closed off by
 * ensureSentenceEnd, and buildRouteCoverageSentence wording is used only when a coverage report
 * has samples.
 */
package studio.calvaro.hitchnav.tools.trip

import studio.calvaro.hitchnav.core.data.RigProfile
import studio.calvaro.hitchnav.core.data.RouteBriefingMode
import java.util.Locale

/**
 * Pure Kotlin — no Android imports.
 */
object TripBriefingBuilder {

    /**
     * Every section adds zero or one entry to a sentence list, and the entries are joined with
     * single spaces, so the order of the steps below is the order heard.
     */
    fun buildPreDriveBriefing(
        tripTitle: String,
        stops: List<PlannedTripStop>,
        legs: List<PlannedTripLegSummary>,
        rigProfile: RigProfile?,
        uhfHighwayChannel: Int = 40,
        uhfCaravanChannel: Int = 18,
        routeCoverage: RouteCoverageBriefing? = null,
        briefingMode: RouteBriefingMode = RouteBriefingMode.FULL,
        uhfRadioEnabled: Boolean = false,
        /** Live road-state layer. Each entry is a short sentence; blank entries are
         *  skipped and duplicates are dropped. This function just folds whatever
         *  arrives into the brief. */
        roadClosures: List<String> = emptyList(),
        severeWeatherWarning: String? = null,
        fuelRangeWarning: String? = null,
        splashAndDashTip: String? = null,
        /** Overnight footnote, added after the mobile coverage report. */
        overnightNote: String? = null,
    ): String {
        // OFF is checked before the stop list, so OFF yields an empty string even when there are
        // no stops.
        if (briefingMode == RouteBriefingMode.OFF) {
            return ""
        }
        if (stops.isEmpty()) {
            return "Add at least one town or camp stop first, and I'll brief you on distance, clearances, and mobile coverage."
        }

        // Warnings from all legs are flattened in leg order and trimmed before distinct, so "Low
        // bridge " and "Low bridge" collapse into one; only the first warning is ever spoken.
        val clearanceWarnings = legs
            .flatMap { it.clearanceWarnings }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()

        // The closure count reported later is the de-duplicated size, so three copies of one
        // closure read as a single closure.
        val closures = roadClosures.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        val weather = severeWeatherWarning?.trim()?.takeIf { it.isNotBlank() }
        val fuel = fuelRangeWarning?.trim()?.takeIf { it.isNotBlank() }
        val splashDash = splashAndDashTip?.trim()?.takeIf { it.isNotBlank() }
        val overnight = overnightNote?.trim()?.takeIf { it.isNotBlank() }

        // PARTIAL speaks only clearance, closures, weather and fuel, and drops splash-and-dash,
        // coverage, overnight and UHF; it returns an empty string when none of these are present.
        if (briefingMode == RouteBriefingMode.PARTIAL) {
            val partialSentences = mutableListOf<String>()
            if (clearanceWarnings.isNotEmpty()) {
                partialSentences += "Rig heads-up: ${ensureSentenceEnd(clearanceWarnings.first())}"
            }
            if (closures.isNotEmpty()) {
                partialSentences += if (closures.size == 1) {
                    "Road closure ahead: ${ensureSentenceEnd(closures.first())}"
                } else {
                    "${closures.size} road closures reported along this route, starting with ${ensureSentenceEnd(closures.first())}"
                }
            }
            if (weather != null) {
                partialSentences += ensureSentenceEnd(weather)
            }
            if (fuel != null) {
                partialSentences += ensureSentenceEnd(fuel)
            }
            return partialSentences.joinToString(" ")
        }

        val totalDistanceKm = TripPlannerCalculator.totalDistanceKm(legs)
        val totalMinutes = TripPlannerCalculator.totalTowMinutes(legs)
        // For example, 135 minutes gives 2 and 15, read as "2 hours and 15 minutes", 120 reads as
        // "2 hours", and 0 reads as "0 minutes".
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        val durationText = when {
            hours > 0 && minutes > 0 -> "$hours hours and $minutes minutes"
            hours > 0 -> "$hours hours"
            else -> "$minutes minutes"
        }

        // A blank title falls back to "your trip", so the headline never has an empty name.
        val title = tripTitle.trim().ifBlank { "your trip" }
        val sentences = mutableListOf<String>()

        // ---- 1. Headline summary ----
        if (legs.isNotEmpty()) {
            // Locale.US keeps a decimal point in the formatting, and %.0f prints whole kilometres,
            // so 123.0 prints as "123"; the count is of stops, not legs.
            sentences += String.format(
                Locale.US,
                "Pre-drive brief for %s: %.0f kilometres across %d %s, about %s of driving." ,
                title,
                totalDistanceKm,
                stops.size,
                if (stops.size == 1) "stop" else "stops",
                durationText,
            )
        } else {
            // With stops but no legs, there is no distance to report, so the headline names only
            // the first stop.
            sentences += "Pre-drive brief for $title: heading to ${stops.first().name}."
        }

        // ---- 2. Rig / clearance analysis ----
        when {
            // A leg clearance warning takes precedence over the rig-height reassurance, even when
            // a rig profile is present.
            clearanceWarnings.isNotEmpty() -> {
                val first = clearanceWarnings.first()
                sentences += "Rig heads-up: ${ensureSentenceEnd(first)}"
            }
            rigProfile != null -> {
                // The roof height is printed to one decimal, so 3.2 reads as "3.2 metre high rig".
                val heightMeters = rigProfile.totalRoofHeightMeters
                sentences += String.format(
                    Locale.US,
                    "Clearances look good for your %.1f metre high rig.",
                    heightMeters,
                )
            }
            else -> {
                // Reached only when there are no warnings and no rig profile.
                sentences += "No low-clearance bridges flagged along these legs."
            }
        }

        // ---- 2b. Live / road layer ----
        if (closures.isNotEmpty()) {
            sentences += if (closures.size == 1) {
                "Road closure ahead: ${ensureSentenceEnd(closures.first())}"
            } else {
                "${closures.size} road closures reported along this route, starting with ${ensureSentenceEnd(closures.first())}"
            }
        }
        if (weather != null) sentences += ensureSentenceEnd(weather)
        if (fuel != null) sentences += ensureSentenceEnd(fuel)
        if (splashDash != null) sentences += ensureSentenceEnd(splashDash)

        // ---- 3. Mobile coverage report ----
        when {
            // A coverage report counts only when it has samples; otherwise the brief falls back to
            // the per-leg blackspot flags at each destination.
            routeCoverage != null && routeCoverage.totalSamples > 0 -> {
                sentences += buildRouteCoverageSentence(routeCoverage)
            }
            else -> {
                val blackspotStops = legs.filter { it.isBlackspotAtDestination }
                sentences += when {
                    // No legs means no coverage claim; the empty string is removed by the final
                    // blank filter.
                    legs.isEmpty() -> ""
                    blackspotStops.isEmpty() -> "Mobile coverage along this route looks good."
                    blackspotStops.size == 1 -> "Mobile coverage along this route is patchy, " +
                        "and ${blackspotStops.first().toName} looks like a mobile blackspot. " +
                        "Download the offline map for this route or state before you leave."
                    else -> "Mobile coverage along this route is patchy, " +
                        "with ${blackspotStops.size} stops looking like mobile blackspots, " +
                        "starting with ${blackspotStops.first().toName}. " +
                        "Download the offline map for this route or state before you leave."
                }
            }
        }

        // Placed after the coverage sentence, as the parameter's own comment says.
        if (overnight != null) sentences += ensureSentenceEnd(overnight)

        // ---- 4. UHF radio note (radio off = skip) ----
        if (uhfRadioEnabled) {
            sentences += "Keep your UHF on channel $uhfHighwayChannel for trucks and highway safety, " +
                "or channel $uhfCaravanChannel for fellow travellers."
        }

        // Drops the empty entries that some sections can add, so the joined text has no double
        // spaces.
        return sentences.filter { it.isNotBlank() }.joinToString(" ")
    }

    /**
     * Adds a full stop unless the text already ends with '.', '!' or '?', so "Bridge out" becomes
     * "Bridge out." while "Flooding!" stays unchanged; blank input yields "".
     */
    private fun ensureSentenceEnd(text: String): String {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return ""
        return if (trimmed.last() in charArrayOf('.', '!', '?')) trimmed else "$trimmed."
    }

    /**
     * OKAY and PATCHY share the same cautious wording, and the offline-map advice is appended only
     * when the report's needsOfflineMapAdvice flag is set.
     */
    private fun buildRouteCoverageSentence(cov: RouteCoverageBriefing): String {
        val core = when (cov.grade) {
            RouteCoverageGrade.GOOD ->
                "Mobile coverage for ${cov.carrierLabel} along this route looks solid, " +
                    "with no known blackspots or audit flags."
            RouteCoverageGrade.OKAY, RouteCoverageGrade.PATCHY ->
                "Mobile coverage for ${cov.carrierLabel} along this route is uncertain — " +
                    "carrier maps show gaps, fringe dropout risk, or real-world blackspot reports, " +
                    "so don't rely on staying connected."
            RouteCoverageGrade.BAD ->
                "Mobile coverage for ${cov.carrierLabel} along this route has major dead zones and " +
                    "confirmed blackspots, so expect no signal for long stretches."
        }
        return if (cov.needsOfflineMapAdvice) {
            "$core Download the offline map for this route or state before you leave."
        } else {
            core
        }
    }
}
