/*
 * Builds trip leg summaries through TripPlannerCalculator by supplying a point classifier that
 * labels each latitude and longitude with signal text and a black-spot flag. Real evaluation runs
 * only when the ready flag and the engine both report loaded.
 */
package studio.calvaro.hitchnav.tools.trip

import androidx.compose.runtime.State
import studio.calvaro.hitchnav.core.data.MobileCarrier
import studio.calvaro.hitchnav.core.data.RigProfile
import studio.calvaro.hitchnav.tools.coverage.CoverageOverlayPrefsState
import studio.calvaro.hitchnav.tools.coverage.MobileCoverageEngine

// The coverage state is read each time a point is classified, not once up front.
internal fun buildCoverageLegSummaries(
    effectiveStops: List<PlannedTripStop>,
    rigProfile: RigProfile?,
    coverageReady: State<Boolean>,
    coveragePrefs: State<CoverageOverlayPrefsState>,
) = TripPlannerCalculator.buildLegSummaries(
    effectiveStops,
    rigProfile,
    { lat, lng ->
        if (coverageReady.value && MobileCoverageEngine.isLoaded()) {
            // Checks every carrier in MobileCarrier at once, using the current external-antenna
            // preference.
            val result = MobileCoverageEngine.evaluateLocation(
                lat,
                lng,
                MobileCarrier.entries.toSet(),
                coveragePrefs.value.hasExternalAntenna,
            )
            // If coverage is not ready, the fallback placeholder is paired with false, so no point
            // is marked as a black spot.
            result.summaryText to result.isTotalBlackSpot
        } else {
            "Offline signal checking..." to false
        }
    },
)
