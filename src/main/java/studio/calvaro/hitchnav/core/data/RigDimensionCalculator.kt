/*
 * Turns a GarageVehicleSpec of a tow unit and an optional towed unit into millimetre heights and
 * lengths, then writes clamped metre values into a RigProfile. calculate drives the per-unit
 * height and length methods, which rely on maxRoofStackHeightMm. applyToRigProfile wraps
 * calculate, while baselineSpecFromProfile goes the other way, rebuilding a spec from a profile's
 * metres. The margin and notice helpers read the source and confirmation flags that
 * applyToRigProfile stores.
 */
package studio.calvaro.hitchnav.core.data

import kotlin.math.roundToInt

object RigDimensionCalculator {
    const val GENERAL_ACCESS_HEIGHT_M = 4.3
    const val GENERAL_ACCESS_LENGTH_M = 19.0
    const val ESTIMATED_HEIGHT_SPOKEN_SUFFIX =
        "using estimated rig height — watch clearance signs"
    /**
     * Returned by clearanceSafetyMarginMeters when the profile is estimated or unconfirmed;
     * confirmed or absent profiles get CONFIRMED_HEIGHT_MARGIN_M instead.
     */
    const val ESTIMATED_HEIGHT_MARGIN_M = 0.3
    const val CONFIRMED_HEIGHT_MARGIN_M = 0.15
    const val HEAVY_VEHICLE_MASS_KG = 4_500.0
    const val HEAVY_VEHICLE_MASS_DISCLAIMER =
        "Hitch checks mapped bridge heights, not bridge weight limits or NHVR permit routes — always follow posted load signs and NHVR access maps."

    /**
     * Addons already in the base or with no height are ignored. Ungrouped addons do not add up, so
     * only the tallest counts. Grouped addons sum within their group. Separate groups never add to
     * each other or to singles. Example: two 500 mm rails in group "rails" plus a 700 mm box gives
     * max(1000, 700) = 1000.
     */
    fun maxRoofStackHeightMm(roofAddons: List<RigAddon>): Int {
        val addons = roofAddons.filter { !it.includedInBase && it.heightMm > 0 }
        if (addons.isEmpty()) return 0

        var stackedMax = 0
        val stacked = mutableMapOf<String, Int>()
        var tallestSingle = 0

        for (addon in addons) {
            // Trimming makes " rails" and "rails" share one running total.
            val group = addon.stackGroup?.trim()?.takeIf { it.isNotEmpty() }
            if (group == null) {
                if (addon.heightMm > tallestSingle) tallestSingle = addon.heightMm
            } else {
                stacked[group] = (stacked[group] ?: 0) + addon.heightMm
            }
        }

        for (groupHeight in stacked.values) {
            if (groupHeight > stackedMax) stackedMax = groupHeight
        }
        return maxOf(stackedMax, tallestSingle)
    }

    /**
     * A positive measured override wins outright and skips every addon. Otherwise chassis, lift,
     * tyre gain and roof stack are each floored at zero and summed, e.g. 1900 + 50 + 25 + 1000 =
     * 2975 mm.
     */
    fun calculateUnitHeightMm(unit: UnitDimensionSpec): Int {
        unit.measuredHeightOverrideMm?.takeIf { it > 0 }?.let { return it }
        val chassis = unit.baseHeightMm.coerceAtLeast(0)
        val lift = unit.chassisLiftMm.coerceAtLeast(0)
        val tyre = unit.tyreRadiusGainMm.coerceAtLeast(0)
        val roof = maxRoofStackHeightMm(unit.roofAddons)
        return (chassis + lift + tyre + roof).coerceAtLeast(0)
    }

    /**
     * Unlike roof heights, every length addon adds. Example: 5200 base + 600 rack = 5800 mm,
     * unless a positive measured override replaces the whole sum.
     */
    fun calculateUnitLengthMm(unit: UnitDimensionSpec): Int {
        unit.measuredLengthOverrideMm?.takeIf { it > 0 }?.let { return it }
        val extra = unit.lengthAddons
            .filter { !it.includedInBase && it.lengthMm > 0 }
            .sumOf { it.lengthMm }
        return (unit.baseLengthMm.coerceAtLeast(0) + extra).coerceAtLeast(0)
    }

    /**
     * Combined height is the taller of the two units, not their sum. Combined length adds tow,
     * towed and hitch allowance only when the towed length is positive, e.g. 5800 + 6000 + 300 =
     * 12100 mm. Otherwise it is just the tow unit's length.
     */
    fun calculate(spec: GarageVehicleSpec): CalculatedRigDimensions {
        val soloHeightMm = calculateUnitHeightMm(spec.towUnit)
        val soloLengthMm = calculateUnitLengthMm(spec.towUnit)
        val towedHeightMm = spec.towedUnit?.let { calculateUnitHeightMm(it) }
        val towedLengthMm = spec.towedUnit?.let { calculateUnitLengthMm(it) }

        val maxHeightMm = maxOf(soloHeightMm, towedHeightMm ?: 0)
        val combinedLengthMm = if (towedLengthMm != null && towedLengthMm > 0) {
            val hitch = spec.hitchCouplingAllowanceMm.coerceAtLeast(0)
            towedLengthMm + soloLengthMm + hitch
        } else {
            soloLengthMm
        }

        // Any positive override on either unit forces MANUAL_MEASURED and confirmed, whatever the
        // spec itself says.
        val hasMeasuredOverride = (spec.towUnit.measuredHeightOverrideMm ?: 0) > 0 ||
            (spec.towUnit.measuredLengthOverrideMm ?: 0) > 0 ||
            (spec.towedUnit?.measuredHeightOverrideMm ?: 0) > 0 ||
            (spec.towedUnit?.measuredLengthOverrideMm ?: 0) > 0

        val effectiveSource = when {
            hasMeasuredOverride -> RigSpecSource.MANUAL_MEASURED
            else -> spec.specSource
        }
        val effectiveConfirmed = when {
            hasMeasuredOverride -> true
            else -> spec.dimensionsConfirmedByUser
        }

        return CalculatedRigDimensions(
            towEffectiveHeightMm = soloHeightMm,
            towEffectiveLengthMm = soloLengthMm,
            towedEffectiveHeightMm = towedHeightMm,
            towedEffectiveLengthMm = towedLengthMm,
            combinedHeightMm = maxHeightMm,
            combinedLengthMm = combinedLengthMm,
            effectiveSpecSource = effectiveSource,
            dimensionsConfirmedByUser = effectiveConfirmed,
        )
    }

    /**
     * A non-positive calculated value keeps the profile's existing metres. A positive value is
     * clamped to 1.4–4.6 m for height or 3.5–26 m for length, so 4.9 m is stored as 4.6 m.
     */
    fun applyToRigProfile(base: RigProfile, spec: GarageVehicleSpec): RigProfile {
        val calc = calculate(spec)
        val combinedHeightM = calc.combinedHeightMeters.takeIf { it > 0.0 }
            ?.coerceIn(1.4, 4.6)
            ?: base.rigHeightMeters
        val combinedLengthM = calc.combinedLengthMeters.takeIf { it > 0.0 }
            ?.coerceIn(3.5, 26.0)
            ?: base.rigLengthMeters
        val soloHeightM = calc.soloHeightMeters.takeIf { it > 0.0 }
            ?.coerceIn(1.4, 4.6)
            ?: base.soloVehicleHeightMeters
        val soloLengthM = calc.soloLengthMeters.takeIf { it > 0.0 }
            ?.coerceIn(3.5, 26.0)
            ?: base.soloVehicleLengthMeters
        // Toad dimensions are replaced only for MOTORHOME_FLAT_TOW; every other preset keeps the
        // base values.
        val toadHeightM = if (base.preset == RigPreset.MOTORHOME_FLAT_TOW) {
            calc.towedHeightMeters?.takeIf { it > 0.0 }?.coerceIn(1.4, 4.6)
        } else {
            null
        } ?: base.toadHeightMeters
        val toadLengthM = if (base.preset == RigPreset.MOTORHOME_FLAT_TOW) {
            calc.towedLengthMeters?.takeIf { it > 0.0 }?.coerceIn(3.5, 26.0)
        } else {
            null
        } ?: base.toadLengthMeters

        return base.copy(
            rigHeightMeters = combinedHeightM,
            rigLengthMeters = combinedLengthM,
            soloVehicleHeightMeters = soloHeightM,
            soloVehicleLengthMeters = soloLengthM,
            toadHeightMeters = toadHeightM,
            toadLengthMeters = toadLengthM,
            specSource = calc.effectiveSpecSource,
            dimensionsConfirmedByUser = calc.dimensionsConfirmedByUser,
            dimensionSpec = spec.copy(
                specSource = calc.effectiveSpecSource,
                dimensionsConfirmedByUser = calc.dimensionsConfirmedByUser,
            ),
        )
    }

    /**
     * A stored dimensionSpec is returned as is. Otherwise a spec without addons is rebuilt from
     * metres, with the solo unit floored at 1400 mm high and 3500 mm long. Non-towing presets get
     * one unit taken from the rig metres, with no floor.
     */
    fun baselineSpecFromProfile(rig: RigProfile): GarageVehicleSpec {
        rig.dimensionSpec?.let { return it }

        val soloHeightMm = (rig.soloVehicleHeightMeters * 1000.0).roundToInt().coerceAtLeast(1_400)
        val soloLengthMm = (rig.soloVehicleLengthMeters * 1000.0).roundToInt().coerceAtLeast(3_500)
        val usesTowedUnit = rig.preset in listOf(
            RigPreset.CARAVAN_4WD,
            RigPreset.HORSE_FLOAT_TRAILER,
            RigPreset.CAMPER_TRAILER,
            RigPreset.FIFTH_WHEELER,
            RigPreset.MOTORHOME_FLAT_TOW,
        )

        return if (usesTowedUnit) {
            val towedHeightMm = when (rig.preset) {
                RigPreset.MOTORHOME_FLAT_TOW -> (rig.toadHeightMeters * 1000.0).roundToInt()
                else -> (rig.rigHeightMeters * 1000.0).roundToInt()
            }
            // For other towing presets, the towed length is the rig length minus the solo length,
            // floored at 2500 mm. For example, 12.0 m − 5.5 m gives 6500 mm, while 7.0 m − 5.5 m
            // gives 1500 mm, which is raised to 2500 mm.
            val towedLengthMm = when (rig.preset) {
                RigPreset.MOTORHOME_FLAT_TOW -> (rig.toadLengthMeters * 1000.0).roundToInt()
                else -> ((rig.rigLengthMeters - rig.soloVehicleLengthMeters) * 1000.0).roundToInt().coerceAtLeast(2_500)
            }
            GarageVehicleSpec(
                specSource = rig.specSource,
                dimensionsConfirmedByUser = rig.dimensionsConfirmedByUser,
                towUnit = UnitDimensionSpec(
                    baseHeightMm = soloHeightMm,
                    baseLengthMm = soloLengthMm,
                ),
                towedUnit = UnitDimensionSpec(
                    baseHeightMm = towedHeightMm,
                    baseLengthMm = towedLengthMm,
                ),
            )
        } else {
            GarageVehicleSpec(
                specSource = rig.specSource,
                dimensionsConfirmedByUser = rig.dimensionsConfirmedByUser,
                towUnit = UnitDimensionSpec(
                    baseHeightMm = (rig.rigHeightMeters * 1000.0).roundToInt(),
                    baseLengthMm = (rig.rigLengthMeters * 1000.0).roundToInt(),
                ),
            )
        }
    }

    /**
     * With no profile, the smaller confirmed margin applies, because isEstimatedOrUnconfirmed
     * returns false for null.
     */
    fun clearanceSafetyMarginMeters(rigProfile: RigProfile?): Double {
        if (rigProfile == null) return CONFIRMED_HEIGHT_MARGIN_M
        return if (isEstimatedOrUnconfirmed(rigProfile)) ESTIMATED_HEIGHT_MARGIN_M else CONFIRMED_HEIGHT_MARGIN_M
    }

    /**
     * Either a GEMINI_ESTIMATE source or a missing user confirmation is enough to return true.
     */
    fun isEstimatedOrUnconfirmed(rigProfile: RigProfile?): Boolean {
        if (rigProfile == null) return false
        return rigProfile.specSource == RigSpecSource.GEMINI_ESTIMATE ||
            !rigProfile.dimensionsConfirmedByUser
    }

    /**
     * Any one of three strict thresholds triggers the notice: mass above 4500 kg, height above 4.3
     * m or length above 19 m. A rig of exactly 4.3 m does not trigger it.
     */
    fun requiresHeavyVehicleMassNotice(rigProfile: RigProfile?): Boolean {
        if (rigProfile == null) return false
        return rigProfile.effectiveGcmKg > HEAVY_VEHICLE_MASS_KG ||
            rigProfile.totalRoofHeightMeters > GENERAL_ACCESS_HEIGHT_M ||
            rigProfile.totalRigLengthMeters > GENERAL_ACCESS_LENGTH_M
    }
}
