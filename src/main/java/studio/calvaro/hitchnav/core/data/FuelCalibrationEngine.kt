/*
 * Estimates fuel burn and calibrates litres per 100 km as a set of pure functions that each take a
 * FuelCalibrationState and return a new copy for the caller to keep. applyGpsDelta rejects
 * implausible GPS steps and burns fuel at the rate from resolveEffectiveConsumption. It also adds
 * the step's kilometres to a towing or solo counter, chosen by isActivelyTowing. recordFillUp
 * either tops up the estimate, or on a full fill scores the finished cycle into a short history
 * and resets the counters. Whenever the active tank size differs from the stored one, stored
 * litres pass through scaledTankLitresForActiveTank first.
 */
package studio.calvaro.hitchnav.core.data

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Pure fuel burn / calibration math for GPS deltas and fill-up reconciliation.
 */
object FuelCalibrationEngine {

    /** GPS step thresholds. */
    private const val MIN_STEP_METERS = 25.0

    /**
     * Steps longer than 1.5 km are dropped whole, not split, so a GPS gap burns no fuel and adds
     * no distance.
     */
    private const val MAX_STEP_METERS = 1_500.0

    /**
     * This floor applies only when the reported speed is finite, so a NaN speed does not block the
     * step.
     */
    private const val MIN_MOVING_SPEED_KMH = 3.0

    private const val MAX_IMPLIED_SPEED_KMH = 180.0

    private const val DEFAULT_CONSUMPTION_L100KM = 14.5

    private const val TOAD_DEFAULT_CONSUMPTION_L100KM = 8.5

    private const val DEFAULT_TANK_LITRES = 80.0

    /** Whether the rig is currently towing, based on its preset and solo flags. */
    fun isActivelyTowing(rigProfile: RigProfile?): Boolean {
        // A null profile counts as not towing, and either solo flag overrides every preset.
        if (rigProfile == null) return false
        if (rigProfile.isDrivingToadSolo || rigProfile.isUnhitchedSolo) return false
        return when (rigProfile.preset) {
            RigPreset.CARAVAN_4WD,
            RigPreset.HORSE_FLOAT_TRAILER,
            RigPreset.CAMPER_TRAILER,
            RigPreset.FIFTH_WHEELER,
            RigPreset.SLIDE_ON_CAMPER,
            RigPreset.MOTORHOME_FLAT_TOW,
            -> true

            RigPreset.MOTORHOME,
            RigPreset.CAMPERVAN,
            RigPreset.BUS_TRUCK_CONVERSION,
            RigPreset.COACH_BUS,
            RigPreset.GENERAL_ACCESS_TRUCK,
            -> rigProfile.isTowingAuxTrailer
        }
    }

    /**
     * A flat-towing motorhome whose toad is being driven alone uses the toad tank, or 40 L when
     * that value is 5 L or less.
     */
    fun activeTankCapacityLitres(rigProfile: RigProfile?): Double {
        if (rigProfile == null) return DEFAULT_TANK_LITRES
        return when {
            rigProfile.preset == RigPreset.MOTORHOME_FLAT_TOW && rigProfile.isDrivingToadSolo ->
                rigProfile.toadTankCapacityLitres.takeIf { it > 5.0 } ?: 40.0

            rigProfile.fuelTankCapacityLitres > 5.0 -> rigProfile.fuelTankCapacityLitres
            else -> DEFAULT_TANK_LITRES
        }
    }

    /**
     * Scale persisted litres to the active tank when the tank size changes (keeps the fill fraction).
     */
    fun scaledTankLitresForActiveTank(
        state: FuelCalibrationState,
        activeTankCapacityLitres: Double,
    ): Double {
        // Both capacities are floored at 10 L so the fill fraction never divides by a tiny or zero
        // capacity. Example: 60 L stored for an 80 L tank with 40 L now active gives 0.75 × 40 =
        // 30 L; a size change of 0.5 L or less keeps the litres as they are.
        val active = activeTankCapacityLitres.coerceAtLeast(10.0)
        val last = state.lastTankCapacityLitres.coerceAtLeast(10.0)
        val carried =
            if (abs(last - active) > 0.5) {
                val fraction = (state.estimatedTankLitres / last).coerceIn(0.0, 1.0)
                fraction * active
            } else {
                state.estimatedTankLitres
            }
        return carried.coerceIn(0.0, active)
    }

    fun resolveEffectiveConsumption(
        rigProfile: RigProfile?,
        state: FuelCalibrationState,
    ): Pair<Double, Boolean> {
        // The result pairs the rate in L/100km with whether it came from calibration. When towing,
        // a calibrated value wins; otherwise the estimate is multiplied by the economy factor
        // clamped to 1–2, for example 14.5 × 1.3 = 18.85.
        if (isActivelyTowing(rigProfile)) {
            state.calibratedTowingL100km?.let { return it to true }
            val estimate =
                rigProfile?.estimatedL100km?.takeIf { it > 2.0 } ?: DEFAULT_CONSUMPTION_L100KM
            return estimate * state.towingEconomyFactor.coerceIn(1.0, 2.0) to false
        }
        state.calibratedSoloL100km?.let { return it to true }
        val mfToad =
            rigProfile?.preset == RigPreset.MOTORHOME_FLAT_TOW && rigProfile.isDrivingToadSolo
        val solo =
            when {
                mfToad -> TOAD_DEFAULT_CONSUMPTION_L100KM
                // An unhitched tow vehicle uses 75% of the estimate with a 7.5 floor: an estimate
                // of 9 gives 6.75, which is raised to 7.5.
                rigProfile?.isUnhitchedSolo == true && rigProfile.estimatedL100km > 2.0 ->
                    (rigProfile.estimatedL100km * 0.75).coerceAtLeast(7.5)
                rigProfile != null && rigProfile.estimatedL100km > 2.0 -> rigProfile.estimatedL100km
                else -> DEFAULT_CONSUMPTION_L100KM
            }
        return solo to false
    }

    fun recordFillUp(
        state: FuelCalibrationState,
        enteredLitres: Double,
        filledToFull: Boolean,
        activeTankCapacityLitres: Double,
    ): FuelCalibrationState {
        // A non-finite, zero or negative entry returns the state unchanged.
        val filled = enteredLitres.takeIf { it.isFinite() && it > 0 } ?: return state
        val tankCap = activeTankCapacityLitres.coerceAtLeast(10.0)
        val scaled = scaledTankLitresForActiveTank(state, tankCap)

        // A partial fill adds to the tank, capped at capacity, and collects its litres so the next
        // full fill can count them in the cycle.
        if (!filledToFull) {
            return state.copy(
                hasReliableFuelLevel = true,
                estimatedTankLitres = (scaled + filled).coerceIn(0.0, tankCap),
                lastTankCapacityLitres = tankCap,
                partialLitresSinceLastFull = state.partialLitresSinceLastFull + filled,
            )
        }

        var towingHist = state.towingL100History
        var soloHist = state.soloL100History
        val completeCycleKm = state.totalCycleKm
        // A cycle needs a previous full-tank anchor and at least 50 km to be evaluated.
        val canEvalCycle =
            state.hasFullTankAnchor && completeCycleKm >= 50.0
        if (canEvalCycle) {
            // The cycle rate counts partial litres plus this fill over the cycle distance: 20 L +
            // 60 L over 500 km gives 16 L/100km, and results outside 4–55 are discarded.
            val segmentL100 =
                ((state.partialLitresSinceLastFull + filled) / completeCycleKm) * 100.0
            if (segmentL100 in 4.0..55.0) {
                val towingShare = state.towingKmSinceLastFull / completeCycleKm
                val soloShare = state.soloKmSinceLastFull / completeCycleKm
                // A cycle is recorded only when one mode makes up at least 85% of its distance;
                // mixed cycles are skipped, and each history keeps its newest three values.
                when {
                    towingShare >= 0.85 ->
                        towingHist = (towingHist + segmentL100).takeLast(3)
                    soloShare >= 0.85 ->
                        soloHist = (soloHist + segmentL100).takeLast(3)
                    else -> Unit
                }
            }
        }

        // A full fill sets the tank to capacity, marks the anchor for the next cycle and zeroes
        // the per-cycle litres and kilometre counters.
        return state.copy(
            hasReliableFuelLevel = true,
            estimatedTankLitres = tankCap,
            lastTankCapacityLitres = tankCap,
            hasFullTankAnchor = true,
            partialLitresSinceLastFull = 0.0,
            towingKmSinceLastFull = 0.0,
            soloKmSinceLastFull = 0.0,
            towingL100History = towingHist,
            soloL100History = soloHist,
        )
    }

    fun applyGpsDelta(
        state: FuelCalibrationState,
        prevLat: Double,
        prevLon: Double,
        prevTimestampMs: Long,
        currLat: Double,
        currLon: Double,
        currTimestampMs: Long,
        speedKmh: Double,
        rigProfile: RigProfile?,
    ): FuelGpsBurnResult {
        if (
            !(prevLat.isFinite() && prevLon.isFinite() && currLat.isFinite() && currLon.isFinite())
        ) {
            return FuelGpsBurnResult(state, 0.0)
        }

        if (speedKmh.isFinite() && speedKmh < MIN_MOVING_SPEED_KMH) {
            return FuelGpsBurnResult(state, 0.0)
        }

        // Each rejected step below returns the unchanged state with zero kilometres.
        val distanceM = haversineMeters(prevLat, prevLon, currLat, currLon)
        if (!distanceM.isFinite() || distanceM < MIN_STEP_METERS || distanceM > MAX_STEP_METERS) {
            return FuelGpsBurnResult(state, 0.0)
        }

        // A zero or backwards time delta skips the implied-speed check. Otherwise, for example,
        // 1,000 m in 10 s implies 360 km/h, and the step is rejected.
        val dtSec = (currTimestampMs - prevTimestampMs).let { if (it > 0) it / 1000.0 else 0.0 }
        if (dtSec > 0.0) {
            val implied = (distanceM / dtSec) * 3.6
            if (implied > MAX_IMPLIED_SPEED_KMH) {
                return FuelGpsBurnResult(state, 0.0)
            }
        }

        val km = distanceM / 1000.0
        val towing = isActivelyTowing(rigProfile)
        val tankCap = activeTankCapacityLitres(rigProfile)
        val (consumption, _) = resolveEffectiveConsumption(rigProfile, state)
        val burnLitres = consumption * km / 100.0
        val newTank =
            if (state.hasReliableFuelLevel) {
                val scaled = scaledTankLitresForActiveTank(state, tankCap)
                (scaled - burnLitres).coerceAtLeast(0.0)
            } else {
                state.estimatedTankLitres
            }

        val newTowingKm =
            if (towing) state.towingKmSinceLastFull + km else state.towingKmSinceLastFull
        val newSoloKm = if (!towing) state.soloKmSinceLastFull + km else state.soloKmSinceLastFull

        val nextState =
            state.copy(
                estimatedTankLitres = newTank,
                lastTankCapacityLitres = tankCap,
                towingKmSinceLastFull = newTowingKm,
                soloKmSinceLastFull = newSoloKm,
            )
        // The step's kilometres are returned with the new state so callers can use the accepted
        // distance.
        return FuelGpsBurnResult(nextState, km)
    }

    private fun haversineMeters(
        lat1: Double,
        lon1: Double,
        lat2: Double,
        lon2: Double,
    ): Double {
        // Mean Earth radius in metres; clamping a to at most 1 stops rounding error from making
        // asin return NaN.
        val R = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a =
            sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) *
                cos(Math.toRadians(lat2)) *
                sin(dLon / 2) *
                sin(dLon / 2)
        return 2 * R * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }
}
