/*
 * Raises a one-off warning when the rig is not being navigated and is heading toward a known
 * hazard that its height or length exceeds. Each `evaluate` call first rejects unusable input,
 * then reads the hazard list once from the provider. Under the lock, it marks earlier alerts as
 * cleared once the rig is far from them. It then keeps the nearest hazard that is restricted,
 * within the speed-based distance window, inside the forward cone and not cooling down. That
 * hazard's alert is recorded, and its display and speech text are built. `alertHistory` is the
 * only shared state, and `reset` clears it.
 */
package studio.calvaro.hitchnav.core.guardian

import java.util.Locale
import studio.calvaro.hitchnav.core.data.ClearanceRepository
import studio.calvaro.hitchnav.core.data.RigDimensionCalculator
import studio.calvaro.hitchnav.core.data.RigProfile
import studio.calvaro.hitchnav.tools.nav.ClearanceBridgeHazard

/**
 * Passive clearance hazard detection while not navigating. Returns a local warning when a known
 * clearance or length-limited hazard lies ahead of the rig within the lookahead window.
 */
class PassiveHazardMonitor(
    private val hazardsProvider: () -> List<ClearanceBridgeHazard> = { ClearanceRepository.currentHazardsOrSeeds() }
) {
    // Wraps a fixed list so every `evaluate` sees the same hazards.
    constructor(hazards: List<ClearanceBridgeHazard>) : this({ hazards })

    // Guards `alertHistory`, which maps a hazard id to its last alert; entries are replaced on
    // each new alert and removed only by `reset`.
    private val lock = Any()
    private val alertHistory = HashMap<String, AlertRecord>()

    // `clearedFarAway` becomes true once the rig is more than 3000 m from the hazard, which lifts
    // the cooldown early; a fresh record starts false again.
    private data class AlertRecord(
        val timestampMs: Long,
        var clearedFarAway: Boolean = false
    )

    // After this, any hazard can alert again immediately.
    fun reset() {
        synchronized(lock) {
            alertHistory.clear()
        }
    }

    /**
     * Evaluates if any known hazards are ahead of the vehicle's current GPS position.
     */
    fun evaluate(
        lat: Double,
        lon: Double,
        speedKmh: Double,
        headingDeg: Double,
        accuracyMeters: Double,
        isNavigating: Boolean,
        enabled: Boolean,
        rigProfile: RigProfile?,
        nowMs: Long = System.currentTimeMillis()
    ): PassiveClearanceAlert? {
        if (!enabled || isNavigating || rigProfile == null) return null
        // A NaN heading would make the cone check meaningless, so the fix is dropped.
        if (lat.isNaN() || lon.isNaN() || headingDeg.isNaN()) return null
        // Accuracy of exactly 50 m is still accepted.
        if (accuracyMeters > MAX_ACCURACY_METERS) return null
        // Below 15 km/h nothing ever alerts, so slow or parked rigs stay quiet.
        if (speedKmh < MIN_SPEED_KMH) return null

        val roofHeightM = rigProfile.totalRoofHeightMeters
        val lengthM = rigProfile.totalRigLengthMeters
        // Returns only when both are unset; if just one is positive, only that dimension can
        // trigger.
        if (roofHeightM <= 0.0 && lengthM <= 0.0) return null

        val safetyMargin = RigDimensionCalculator.clearanceSafetyMarginMeters(rigProfile)
        val isEstimated = RigDimensionCalculator.isEstimatedOrUnconfirmed(rigProfile)

        // For example, 75 km/h gives ratio 0.5 and a window of 850 m.
        val lookaheadMeters = computeLookaheadMeters(speedKmh)
        // Called outside the lock, once per evaluation.
        val hazards = hazardsProvider()

        synchronized(lock) {
            // Records whose id is missing from the current list are left as they are.
            alertHistory.forEach { (id, record) ->
                val h = hazards.find { it.id == id }
                if (h != null) {
                    val distToHazard = GuardianDeadlineCalculator.haversineMeters(lat, lon, h.lat, h.lon)
                    if (distToHazard > 3000.0) {
                        record.clearedFarAway = true
                    }
                }
            }

            var bestHazard: ClearanceBridgeHazard? = null
            var bestDistance = Double.MAX_VALUE

            for (hazard in hazards) {
                // Quick distance filter (approx 0.02 degree window)
                if (Math.abs(hazard.lat - lat) > 0.02 || Math.abs(hazard.lon - lon) > 0.02) continue

                // Check if hazard is restricted for our rig
                val restrictedHeight = roofHeightM > 0.0 && (roofHeightM + safetyMargin) > hazard.clearanceMeters
                // Height example: a 3.5 m roof plus a 0.3 m margin gives 3.8 m, which exceeds a
                // 3.7 m clearance. Length is checked only when the hazard sets a limit, and equal
                // length passes.
                val restrictedLength = hazard.maxLengthMeters != null && lengthM > hazard.maxLengthMeters
                if (!restrictedHeight && !restrictedLength) continue

                val distToHazard = GuardianDeadlineCalculator.haversineMeters(lat, lon, hazard.lat, hazard.lon)
                
                // Keep within lookahead window
                if (distToHazard > lookaheadMeters) continue
                // Hazards closer than 25 m are skipped as already reached.
                if (distToHazard < MIN_TRIGGER_DISTANCE_METERS) continue

                // Check angle difference between vehicle heading and bearing to hazard
                val bearingToHazard = bearingDegrees(lat, lon, hazard.lat, hazard.lon)
                // For example, heading 350° and bearing 10° differ by 20°, which is inside the 35°
                // cone.
                val angularDiff = angularDiffDeg(headingDeg, bearingToHazard)
                if (angularDiff > FORWARD_CONE_HALF_ANGLE_DEG) continue

                // Check cooldown history
                val history = alertHistory[hazard.id]
                // An alerted hazard stays silent for 10 minutes unless it was marked far away; at
                // exactly 10 minutes it is eligible again.
                val isWithinCooldown = history != null &&
                    !history.clearedFarAway &&
                    (nowMs - history.timestampMs < HAZARD_COOLDOWN_MS)

                if (!isWithinCooldown) {
                    // Filter candidate based on nearest proximity
                    if (distToHazard < bestDistance) {
                        bestDistance = distToHazard
                        bestHazard = hazard
                    }
                }
            }

            // Only the nearest eligible hazard is recorded; the others can still fire on later
            // calls.
            if (bestHazard != null) {
                // Record firing history
                alertHistory[bestHazard.id] = AlertRecord(nowMs)

                // When both limits are exceeded, the height wording wins in every text.
                val restrictedHeight = roofHeightM > 0.0 && (roofHeightM + safetyMargin) > bestHazard.clearanceMeters
                val restrictedLength = bestHazard.maxLengthMeters != null && lengthM > bestHazard.maxLengthMeters

                val distRaw = bestDistance
                // Round down to a multiple of 50 metres, at least 50
                val distToShow = (distRaw / 50.0).toInt().coerceAtLeast(1) * 50

                val alertTitle = if (restrictedHeight) {
                    String.format(Locale.US, "Low Clearance %.2fm Ahead (%dm)", bestHazard.clearanceMeters, distToShow)
                } else {
                    // This branch is reached only when the length is restricted, so
                    // `maxLengthMeters` is non-null here.
                    String.format(Locale.US, "Tight Length Limit %.1fm Ahead (%dm)", bestHazard.maxLengthMeters ?: 0.0, distToShow)
                }
                val rigLine = if (restrictedHeight) {
                    if (isEstimated) {
                        String.format(Locale.US, "%s · Est. %.2fm high (+0.30m margin)", bestHazard.name, roofHeightM)
                    } else {
                        String.format(Locale.US, "%s · Your rig is %.2fm high", bestHazard.name, roofHeightM)
                    }
                } else {
                    String.format(Locale.US, "%s · Your rig is %.1fm long", bestHazard.name, lengthM)
                }
                
                val ttsText = if (restrictedHeight) {
                    val base = String.format(Locale.US, "Caution: low clearance ahead in %d metres at %s. Clearance is %.1f metres.", distToShow, bestHazard.name, bestHazard.clearanceMeters)
                    // Estimated heights add advice to watch roadside signs.
                    if (isEstimated) "$base using estimated rig height — watch clearance signs." else base
                } else {
                    String.format(Locale.US, "Caution: tight length limit ahead in %d metres at %s. Max length %.1f metres.", distToShow, bestHazard.name, bestHazard.maxLengthMeters ?: 0.0)
                }

                // Passes the unrounded distance, while the text uses the rounded one.
                return PassiveClearanceAlert(
                    bestHazard,
                    distRaw,
                    restrictedHeight,
                    restrictedLength,
                    alertTitle,
                    rigLine,
                    ttsText
                )
            }
        }

        return null
    }

    companion object {
        const val MIN_LOOKAHEAD_METERS = 500.0
        const val MAX_LOOKAHEAD_METERS = 1200.0
        const val HEIGHT_SAFETY_MARGIN_M = 0.15
        const val MAX_ACCURACY_METERS = 50.0
        const val MIN_SPEED_KMH = 15.0
        const val MIN_TRIGGER_DISTANCE_METERS = 25.0
        const val FORWARD_CONE_HALF_ANGLE_DEG = 35.0
        const val COOLDOWN_RESET_DISTANCE_METERS = 3000.0
        const val HAZARD_COOLDOWN_MS = 10 * 60 * 1000L

        /**
         * Rises linearly from 500 m at 50 km/h or less to 1200 m at 100 km/h or more.
         */
        fun computeLookaheadMeters(speedKmh: Double): Double {
            val ratio = ((speedKmh - 50.0) / 50.0).coerceIn(0.0, 1.0)
            return MIN_LOOKAHEAD_METERS + ratio * (MAX_LOOKAHEAD_METERS - MIN_LOOKAHEAD_METERS)
        }

        /**
         * Initial great-circle bearing from start to end, measured clockwise from north; due east
         * gives 90.
         */
        fun bearingDegrees(startLat: Double, startLon: Double, endLat: Double, endLon: Double): Double {
            val phi1 = Math.toRadians(startLat)
            val phi2 = Math.toRadians(endLat)
            val dLon = Math.toRadians(endLon - startLon)
            val y = Math.sin(dLon) * Math.cos(phi2)
            val x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon)
            val theta = Math.atan2(y, x)
            // `atan2` returns values in -180..180, and this maps them into [0, 360).
            return (Math.toDegrees(theta) + 360.0) % 360.0
        }

        /**
         * Smallest angle between two directions, always 0..180; for example, 10 and 350 give 340,
         * which becomes 20.
         */
        fun angularDiffDeg(a: Double, b: Double): Double {
            var diff = Math.abs(a - b) % 360.0
            if (diff > 180.0) diff = 360.0 - diff
            return diff
        }
    }
}
