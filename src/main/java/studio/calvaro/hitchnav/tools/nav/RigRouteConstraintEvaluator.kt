/*
 * Checks a route polyline of latitude/longitude pairs against bridge hazards for the rig's height
 * and length, then builds a RigRouteAssessment with warning text, a safe flag and a status label.
 * Hazards are filtered in three steps of rising cost: a padded box around the whole route, then
 * the rig's height and length limits, then a per-point distance test. Unsealed road and a
 * heavy-vehicle notice add messages after the hazard pass. estimateTowDurationMinutes stands apart
 * and turns a routing time into minutes with a towing speed floor.
 */
package studio.calvaro.hitchnav.tools.nav

import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt
import studio.calvaro.hitchnav.core.data.ClearanceRepository
import studio.calvaro.hitchnav.core.data.RigDimensionCalculator
import studio.calvaro.hitchnav.core.data.RigProfile
import studio.calvaro.hitchnav.core.guardian.GuardianDeadlineCalculator

/**
 * Cross-checks a geometry polyline against [ClearanceRepository] bridge hazards.
 */
object RigRouteConstraintEvaluator {
    /**
     * A bridge counts as on the route only when some polyline point is within this distance. Both
     * degree filters use BBOX_PAD_DEG, which must cover at least this span or real matches are
     * dropped before the distance test.
     */
    private const val BRIDGE_PROXIMITY_METERS = 150.0
    private const val BBOX_PAD_DEG = 0.003

    /** Height safety margins for confirmed and estimated rig heights. */
    const val CONFIRMED_HEIGHT_SAFETY_MARGIN_M = 0.15
    const val ESTIMATED_HEIGHT_SAFETY_MARGIN_M = 0.3

    fun assessRoute(
        coords: List<Pair<Double, Double>>,
        unsealedKm: Double,
        rigProfile: RigProfile?,
        avoidUnsealed: Boolean,
        hazards: List<ClearanceBridgeHazard> = ClearanceRepository.currentHazardsOrSeeds(),
    ): RigRouteAssessment {
        // A null profile gives 0.0 for both, so the hazard pass is skipped and only the unsealed,
        // notice and status steps apply.
        val towHeight = rigProfile?.totalRoofHeightMeters ?: 0.0
        val towLength = rigProfile?.totalRigLengthMeters ?: 0.0
        val safetyMargin = RigDimensionCalculator.clearanceSafetyMarginMeters(rigProfile)
        val heightUnvalidated = RigDimensionCalculator.isEstimatedOrUnconfirmed(rigProfile)

        val clearanceHazards = mutableListOf<ClearanceBridgeHazard>()
        // Length messages go into both lists. messages keeps every warning in order: for each
        // hazard its height then length message, then unsealed road, then the notice.
        val lengthWarningMessages = mutableListOf<String>()
        val messages = mutableListOf<String>()

        // Empty coords would leave the box bounds at infinity, so the hazard pass is skipped in
        // that case.
        if (coords.isNotEmpty() && (towHeight > 0.0 || towLength > 0.0)) {
            var minLat = Double.POSITIVE_INFINITY
            var maxLat = Double.NEGATIVE_INFINITY
            var minLon = Double.POSITIVE_INFINITY
            var maxLon = Double.NEGATIVE_INFINITY
            for ((lat, lon) in coords) {
                if (lat < minLat) minLat = lat
                if (lat > maxLat) maxLat = lat
                if (lon < minLon) minLon = lon
                if (lon > maxLon) maxLon = lon
            }
            val boxMinLat = minLat - BBOX_PAD_DEG
            val boxMaxLat = maxLat + BBOX_PAD_DEG
            val boxMinLon = minLon - BBOX_PAD_DEG
            val boxMaxLon = maxLon + BBOX_PAD_DEG

            for (hazard in hazards) {
                if (hazard.lat < boxMinLat || hazard.lat > boxMaxLat ||
                    hazard.lon < boxMinLon || hazard.lon > boxMaxLon
                ) continue

                // Example: a 3.90 m rig with a 0.15 m margin needs 4.05 m, so a 4.00 m bridge is a
                // hit and a 4.10 m one is not. A hazard with no length limit never gives a length
                // hit.
                val heightHit = towHeight > 0.0 &&
                    (towHeight + safetyMargin > hazard.clearanceMeters)
                val maxLengthMeters = hazard.maxLengthMeters
                val lengthHit = maxLengthMeters != null && towLength > maxLengthMeters

                if (!heightHit && !lengthHit) continue

                // Points are first compared by degree difference, and only those within the pad
                // reach the meter distance, which must not exceed BRIDGE_PROXIMITY_METERS.
                val nearPolyline = coords.any { (lat, lon) ->
                    kotlin.math.abs(lat - hazard.lat) <= BBOX_PAD_DEG &&
                        kotlin.math.abs(lon - hazard.lon) <= BBOX_PAD_DEG &&
                        GuardianDeadlineCalculator.haversineMeters(
                            lat,
                            lon,
                            hazard.lat,
                            hazard.lon,
                        ) <= BRIDGE_PROXIMITY_METERS
                }
                if (!nearPolyline) continue

                if (heightHit) {
                    clearanceHazards += hazard
                    // The note changes only the wording of the message; whether the bridge is a
                    // hit does not depend on it.
                    val uncertaintyNote = if (heightUnvalidated) {
                        " (using estimated rig height — watch clearance signs)"
                    } else {
                        ""
                    }
                    messages += String.format(
                        Locale.US,
                        "Low clearance: %s (%.2fm vs your %.2fm rig + %.2fm buffer)%s",
                        hazard.name,
                        hazard.clearanceMeters,
                        towHeight,
                        safetyMargin,
                        uncertaintyNote,
                    )
                }
                if (lengthHit) {
                    val msg = String.format(
                        Locale.US,
                        "Length limit: %s (max %.1fm vs your %.1fm rig)",
                        hazard.name,
                        maxLengthMeters,
                        towLength,
                    )
                    lengthWarningMessages += msg
                    messages += msg
                }
            }
        }

        // The 0.2 km threshold is repeated in isSafe and in the status choice; all three must
        // change together or the flag and label will disagree with the messages.
        if (avoidUnsealed && unsealedKm > 0.2) {
            messages += String.format(Locale.US, "Includes ~%.1f km unsealed / gravel road", unsealedKm)
        }

        if (RigDimensionCalculator.requiresHeavyVehicleMassNotice(rigProfile)) {
            messages += "Hitch checks mapped bridge heights, not bridge weight limits or NHVR permit routes — always follow posted load signs and NHVR access maps."
        }

        val isSafe = clearanceHazards.isEmpty() &&
            lengthWarningMessages.isEmpty() &&
            !(avoidUnsealed && unsealedKm > 0.2)

        // Order sets priority: a clearance hit outranks a length hit, which outranks unsealed
        // road. With no issue, a set profile shows its roof height and a null profile shows ROUTE
        // READY.
        val status = when {
            clearanceHazards.isNotEmpty() -> "LOW CLEARANCE WARNING"
            lengthWarningMessages.isNotEmpty() -> "LENGTH WARNING"
            avoidUnsealed && unsealedKm > 0.2 -> "UNSEALED SECTION"
            rigProfile != null -> String.format(Locale.US, "RIG SAFE (%.2fm H)", rigProfile.totalRoofHeightMeters)
            else -> "ROUTE READY"
        }

        return RigRouteAssessment(
            isSafe = isSafe,
            clearanceBreaches = clearanceHazards,
            lengthWarnings = lengthWarningMessages,
            unsealedDistanceKm = unsealedKm,
            warnings = messages,
            badgeText = status,
        )
    }

    /**
     * Estimates trip minutes from [baseOsrmSeconds]; when towing, the result is at least the
     * time needed to cover [distanceKm] at 82 km/h.
     */
    fun estimateTowDurationMinutes(
        distanceKm: Double,
        baseOsrmSeconds: Double,
        rigProfile: RigProfile?,
    ): Int {
        // Minutes are rounded and kept at least 1, so a zero-second route still reports one
        // minute.
        val routeMinutes = (baseOsrmSeconds / 60.0).roundToInt().coerceAtLeast(1)
        if (rigProfile == null || rigProfile.isUnhitchedSolo || rigProfile.isDrivingToadSolo) {
            return routeMinutes
        }
        // Example: 164 km at 82 km/h gives 120 minutes, so a 6000 s (100-minute) route reports
        // 120, while an 8400 s route keeps its 140.
        val towedFloor = (distanceKm / 82.0 * 60.0).roundToInt().coerceAtLeast(1)
        return max(routeMinutes, towedFloor)
    }
}
