/*
 * Decides whether a newly calculated route should offer to find a camp, by comparing the local
 * clock time at the start and at the ETA with the stop time in TouringSettings.
 * evaluateRouteCutoff chooses either a near-cutoff branch or a runs-past branch, and projects a
 * stop point along the route through interpolateCoordinateAtKm. The object keeps no state, so its
 * calls can run in any order.
 */
package studio.calvaro.hitchnav.tools.nav

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max

import studio.calvaro.hitchnav.core.data.TouringSettings

/**
 * Evaluates whether generated route ETA crosses the user's daily stop-driving cutoff.
 */
object OvernightStopPlanner {

    /** The stop time counts as near once it is this many minutes away or less. */
    const val NEAR_CUTOFF_BUFFER_MINUTES = 30

    /**
     * Near the stop time, trips of at most this many minutes get no prompt.
     */
    const val PAST_CUTOFF_MIN_TRIP_MINUTES = 60

    /**
     * The US locale keeps the AM/PM labels the same on every device.
     */
    private val TIME_FMT = DateTimeFormatter.ofPattern("h:mm a", Locale.US)

    /**
     * Bounds for the lookahead distance of a near- or past-cutoff prompt.
     */
    private const val PAST_CUTOFF_MIN_LOOKAHEAD_KM = 25.0
    private const val PAST_CUTOFF_MAX_LOOKAHEAD_KM = 45.0

    /**
     * shouldPrompt is false when prompting is off, when the route has no positive duration or no
     * coordinates, when a near-cutoff trip lasts 60 minutes or less, or when a same-day ETA is at
     * or before the stop time.
     */
    fun evaluateRouteCutoff(
        route: CalculatedRoute,
        nowEpochMs: Long,
        settings: TouringSettings,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): OvernightPromptDecision {
        val cutoffLabel = settings.stopDrivingByLabel
        if (!settings.overnightCampPromptEnabled) {
            return OvernightPromptDecision(shouldPrompt = false, cutoffLabel = cutoffLabel)
        }
        if (route.estimatedDurationMinutes <= 0 || route.coordinates.isEmpty()) {
            return OvernightPromptDecision(shouldPrompt = false, cutoffLabel = cutoffLabel)
        }

        // Times are compared as minutes since local midnight in zoneId; for example, 6:30 PM is
        // 1110.
        val startZdt = Instant.ofEpochMilli(nowEpochMs).atZone(zoneId)
        val etaZdt = startZdt.plusMinutes(route.estimatedDurationMinutes.toLong())
        val etaLabel = etaZdt.format(TIME_FMT)
        val startMin = startZdt.hour * 60 + startZdt.minute
        val cutoffMin = settings.stopDrivingByMinutesFromMidnight
        val etaMin = etaZdt.hour * 60 + etaZdt.minute
        val etaCrossesCutoff = etaZdt.toLocalDate().isAfter(startZdt.toLocalDate())

        val minutesAgainstCutoff = cutoffMin - startMin
        // A negative gap means the stop time has passed, so near also covers past. For example, a
        // 6:45 PM start with a 7:00 PM stop gives 15, which counts as near.
        val nearCutoff = minutesAgainstCutoff <= NEAR_CUTOFF_BUFFER_MINUTES
        if (nearCutoff) {
            // Short trips near or past the stop time get no prompt.
            if (route.estimatedDurationMinutes <= PAST_CUTOFF_MIN_TRIP_MINUTES) {
                return OvernightPromptDecision(
                    shouldPrompt = false,
                    cutoffLabel = cutoffLabel,
                    etaLabel = etaLabel,
                )
            }
            val lookaheadKm = computePastCutoffLookaheadKm(route.totalDistanceKm)
            val stopCoord = interpolateCoordinateAtKm(route.coordinates, lookaheadKm)
            val msg = if (minutesAgainstCutoff <= 0) {
                "It's already past your $cutoffLabel stop time (ETA $etaLabel). Want to find a camp ahead along the way?"
            } else {
                "You're within ${NEAR_CUTOFF_BUFFER_MINUTES} minutes of your $cutoffLabel stop time (ETA $etaLabel). " +
                    "Want to find a camp ahead along the way?"
            }
            // alreadyPastCutoff is true for both messages in this branch, even when up to 30
            // minutes remain before the stop time.
            return OvernightPromptDecision(
                shouldPrompt = true,
                alreadyPastCutoff = true,
                cutoffLabel = cutoffLabel,
                etaLabel = etaLabel,
                promptMessage = msg,
                projectedStopLat = stopCoord.first,
                projectedStopLon = stopCoord.second,
                distanceToStopKm = lookaheadKm,
            )
        }

        // A minute-of-day check only works for a same-day ETA, so an ETA on a later date always
        // goes on to a prompt.
        val arrivesBeforeCutoff = !etaCrossesCutoff && etaMin <= cutoffMin
        if (arrivesBeforeCutoff) {
            return OvernightPromptDecision(shouldPrompt = false, cutoffLabel = cutoffLabel, etaLabel = etaLabel)
        }

        // This is the share of trip time left before the stop, clamped to 0.15..0.92. For example,
        // a 5:00 PM start, a 7:00 PM stop and a 300-minute trip give 120 / 300 = 0.4, so on a 400
        // km route the stop lands at 160 km.
        val legaHours = (minutesAgainstCutoff.toDouble() / route.estimatedDurationMinutes).coerceIn(0.15, 0.92)
        val lookaheadKm = route.totalDistanceKm * legaHours
        val stopCoord = interpolateCoordinateAtKm(route.coordinates, lookaheadKm)
        val msg = "This trip runs past your $cutoffLabel stop time (ETA $etaLabel). Want to find a camp along the way?"
        return OvernightPromptDecision(
            shouldPrompt = true,
            cutoffLabel = cutoffLabel,
            etaLabel = etaLabel,
            promptMessage = msg,
            projectedStopLat = stopCoord.first,
            projectedStopLon = stopCoord.second,
            distanceToStopKm = lookaheadKm,
        )
    }

    /**
     * Takes 35% of the route, clamps it to 25..45 km, then caps it at 75% of the route. For
     * example, 100 km gives 35 km, 20 km gives 25 and then 15 km, and a zero length gives 0.
     */
    internal fun computePastCutoffLookaheadKm(totalDistanceKm: Double): Double {
        if (totalDistanceKm <= 0) return 0.0
        val scaled = (totalDistanceKm * 0.35)
            .coerceIn(PAST_CUTOFF_MIN_LOOKAHEAD_KM, PAST_CUTOFF_MAX_LOOKAHEAD_KM)
        // For short routes the 25 km floor would push the projection beyond the destination; cap it
        // so the projection never drops off the end of the trip.
        return scaled.coerceAtMost(totalDistanceKm * 0.75)
    }

    /**
     * Empty input gives 0.0 to 0.0. Otherwise the target is clamped to the route length and
     * interpolated linearly in latitude and longitude within one segment.
     */
    internal fun interpolateCoordinateAtKm(coords: List<Pair<Double, Double>>, targetKm: Double): Pair<Double, Double> {
        if (coords.isEmpty()) return 0.0 to 0.0
        if (coords.size == 1) return coords[0]
        val cum = NavPolylineUtils.cumulativeMeters(coords)
        val total = cum.maxOrNull() ?: 0.0
        if (total <= 0.0) return coords.last()
        val targetMeters = (targetKm * 1000.0).coerceIn(0.0, total)
        for (i in 0 until coords.lastIndex) {
            val a0 = cum[i]
            val a1 = cum[i + 1]
            // The first segment whose end reaches the target is used, and the last segment serves
            // as the fallback.
            if (targetMeters <= a1 || i == coords.lastIndex - 1) {
                // The 1e-6 floor avoids dividing by zero on repeated points. For example, a
                // segment from 1000 m to 3000 m with a target of 1500 m gives 0.25.
                val localFrac = ((targetMeters - a0) / max(a1 - a0, 1e-6)).coerceIn(0.0, 1.0)
                val lat = coords[i].first + (coords[i + 1].first - coords[i].first) * localFrac
                val lon = coords[i].second + (coords[i + 1].second - coords[i].second) * localFrac
                return lat to lon
            }
        }
        return coords.last()
    }
}
