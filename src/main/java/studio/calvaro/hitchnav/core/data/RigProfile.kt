/*
 * Holds one vehicle or towing setup as an immutable value and derives from it the figures and
 * labels the app shows: roof height, length, combined mass, fuel type, whether a trailer is
 * hitched, and short or long summary text. Every derived method resolves three driving modes in
 * the same order. A motorhome driving its towed car alone comes first, then the unhitched solo tow
 * vehicle, then the full rig. Clearance margin checks and the heavy-vehicle notice are passed on
 * to RigDimensionCalculator with the whole profile. The companion builds a starting profile for
 * each RigPreset.
 */
package studio.calvaro.hitchnav.core.data

import java.util.Locale

/**
 * As a data class, equals, hashCode and copy cover every constructor field, including the carrier
 * sets, which compare by content. A gcmKg of 0.0 means getEffectiveGcmKg adds up the masses
 * itself. isDrivingToadSolo is read only together with preset MOTORHOME_FLAT_TOW; under any other
 * preset it changes nothing.
 */
data class RigProfile(
    val vehicleGvmKg: Double,        // Vehicle gross mass (kg)
    val caravanAtmKg: Double,        // Caravan aggregate trailer mass (kg)
    val rigType: RigType = RigType.FULL_CARAVAN,
    val wdhInstalled: Boolean = true,
    val isOffroadCapable: Boolean = false,
    val preset: RigPreset = RigPreset.CARAVAN_4WD,
    /**
     * Towed-car mass used in motorhome flat-tow mode.
     */
    val towedCarMassKg: Double = 1100.0,
    /** Whether the towed car uses an A-frame rigid tow. */
    val aFrameRigidTow: Boolean = true,
    val longRearOverhang: Boolean = false,
    val highWindProfile: Boolean = true,
    val singleRearWheel: Boolean = true,
    val engineBrakeInstalled: Boolean = false,
    val rigHeightMeters: Double = 2.5,
    val rigLengthMeters: Double = 13.5,
    val fuelType: FuelType = FuelType.DIESEL,
    // Physical dimensions, GCM and trailer geometry
    val combinedWidthMeters: Double = 2.5,
    val gcmKg: Double = 0.0, // Gross Combination Mass (default 0.0 triggering dynamic calculation)
    val trailerAxleCount: Int = 2,
    val maxAxleLoadKg: Double = 0.0, // Maximum certified load limit across trailer axles
    val hitchToTrailerAxleMeters: Double = 5.2, // Horizontal distance from tow ball/pin to trailer axles
    val towVehicleWheelbaseMeters: Double = 3.0, // Tow vehicle wheelbase
    val rearOverhangToHitchMeters: Double = 1.2, // Rear overhang to hitch distance
    // Towing vehicle model and towing rating specs
    val vehicleModelName: String = "",
    val brakedTowingCapacityKg: Double = 0.0, // Vehicle's braked towing capacity
    val maxTowballDownloadKg: Double = 0.0,   // Maximum allowable towball download
    // Reinforcement fitments
    val heavyDutySuspensionFitted: Boolean = false,
    val heavyDutyTowbarFitted: Boolean = false,
    // Slide-on camper mass and auxiliary trailer
    val slideOnCamperMassKg: Double = 650.0,  // Default slide-on camper mass (kg)
    val isTowingAuxTrailer: Boolean = false,
    val auxTrailerAtmKg: Double = 1200.0,     // Default auxiliary trailer mass (kg)
    // GVM upgrade modification
    val gvmUpgradeInstalled: Boolean = false,
    // Caravan / trailer model name
    val caravanModelName: String = "",
    // Unhitched solo driving mode
    val isUnhitchedSolo: Boolean = false,
    // Physical solo dimensions when driving only the towing vehicle.
    val soloVehicleHeightMeters: Double = 1.95,
    val soloVehicleLengthMeters: Double = 5.2,
    val isDrivingToadSolo: Boolean = false,
    val toadModelName: String = "Suzuki Jimny",
    val toadHeightMeters: Double = 1.72,
    val toadLengthMeters: Double = 3.65,
    val fuelTankCapacityLitres: Double = 80.0,
    val toadTankCapacityLitres: Double = 40.0,
    val toadFuelType: FuelType = FuelType.UNLEADED_91,
    // Powertrain and EV battery capacity
    val powertrainType: PowertrainType = PowertrainType.COMBUSTION,
    val toadPowertrainType: PowertrainType = PowertrainType.COMBUSTION,
    val batteryCapacityKwh: Double = 0.0,       // Towing vehicle EV battery capacity
    val toadBatteryCapacityKwh: Double = 0.0,   // Toad EV battery capacity
    // Engine modification details
    val engineSwapDescription: String = "",     // User notes on engine swaps / performance tunes
    val estimatedL100km: Double = 14.5,         // Estimated fuel consumption in L/100km
    val secondaryFuelType: FuelType? = null,    // Optional secondary fuel tank type (e.g. Propane)
    // Selected mobile carriers and external antenna
    val selectedCarriers: Set<MobileCarrier> = emptySet(),
    val hasExternalAntenna: Boolean = false,
    val externalAntennaCarriers: Set<MobileCarrier> = emptySet(),
    // Starlink satellite dish flag
    val hasStarlink: Boolean = false,
    val specSource: RigSpecSource = RigSpecSource.CATALOG,
    val dimensionsConfirmedByUser: Boolean = false,
    val dimensionSpec: GarageVehicleSpec? = null
) {
    // Passes the whole profile, so any field may affect the margin that comes back.
    fun clearanceSafetyMarginMeters(): Double =
        RigDimensionCalculator.clearanceSafetyMarginMeters(this)

    val usesEstimatedClearanceMargin: Boolean get() =
        RigDimensionCalculator.isEstimatedOrUnconfirmed(this)

    val requiresHeavyVehicleMassNotice: Boolean get() =
        RigDimensionCalculator.requiresHeavyVehicleMassNotice(this)

    // While the motorhome's towed car is driven alone, its own fuel type applies. In every other
    // mode, including unhitched solo, the main vehicle's fuelType is returned.
    val activeFuelType: FuelType get() {
        if (preset == RigPreset.MOTORHOME_FLAT_TOW && isDrivingToadSolo) {
            return toadFuelType
        }
        return fuelType
    }

    // Toad-solo mode is checked before isUnhitchedSolo, so if both flags are set the toad height
    // wins. With neither flag set, the full rig height is returned, for example 2.9 for the
    // CARAVAN_4WD default.
    val totalRoofHeightMeters: Double get() {
        if (preset == RigPreset.MOTORHOME_FLAT_TOW && isDrivingToadSolo) {
            return toadHeightMeters
        }
        if (isUnhitchedSolo) {
            return soloVehicleHeightMeters
        }
        return rigHeightMeters
    }

    // Uses the same precedence as getTotalRoofHeightMeters, so height and length always come from
    // the same mode.
    val totalRigLengthMeters: Double get() {
        if (preset == RigPreset.MOTORHOME_FLAT_TOW && isDrivingToadSolo) {
            return toadLengthMeters
        }
        if (isUnhitchedSolo) {
            return soloVehicleLengthMeters
        }
        return rigLengthMeters
    }

    // Resolves the mass in this order: toad solo gives the towed car mass, unhitched solo gives
    // the vehicle GVM, a positive gcmKg is used as given, and otherwise GVM is added to the
    // trailer mass. For the CARAVAN_4WD default, 3200 + 2500 gives 5700 kg.
    val effectiveGcmKg: Double get() {
        if (preset == RigPreset.MOTORHOME_FLAT_TOW && isDrivingToadSolo) {
            // A zero or negative towed car mass falls back to 1100 kg, so this mode never reports
            // zero mass.
            return if (towedCarMassKg > 0.0) towedCarMassKg else 1100.0
        }
        if (isUnhitchedSolo) return vehicleGvmKg
        // Any positive stored GCM overrides the sum, even when it is smaller than GVM plus
        // trailer.
        if (gcmKg > 0.0) return gcmKg
        // Only a slide-on camper towing an auxiliary trailer swaps in auxTrailerAtmKg. For
        // example, 3200 + 1200 gives 4400 kg. Every other preset adds caravanAtmKg, which the
        // motorhome-style defaults set to 0.0 so their GCM equals GVM.
        val trailerMass = if (preset == RigPreset.SLIDE_ON_CAMPER && isTowingAuxTrailer) {
            auxTrailerAtmKg
        } else {
            caravanAtmKg
        }
        return vehicleGvmKg + trailerMass
    }

    /**
     * Indicates whether the rig is currently hitched to an active trailer/camper/float.
     */
    fun isTowingActive(): Boolean {
        // The when has no else branch, so adding a RigPreset value will not compile until it is
        // sorted into one of these groups.
        return when (preset) {
            RigPreset.CARAVAN_4WD,
            RigPreset.HORSE_FLOAT_TRAILER,
            RigPreset.CAMPER_TRAILER,
            RigPreset.FIFTH_WHEELER -> !isUnhitchedSolo
            RigPreset.MOTORHOME_FLAT_TOW -> !isDrivingToadSolo && !isUnhitchedSolo
            // A slide-on camper counts as towing only when it pulls an auxiliary trailer, so the
            // default profile, where isTowingAuxTrailer is false, reports false.
            RigPreset.SLIDE_ON_CAMPER -> isTowingAuxTrailer && !isUnhitchedSolo
            RigPreset.MOTORHOME,
            RigPreset.CAMPERVAN,
            RigPreset.BUS_TRUCK_CONVERSION,
            RigPreset.COACH_BUS,
            RigPreset.GENERAL_ACCESS_TRUCK -> false
        }
    }

    // Compact summary label for rig buttons
    fun compactButtonLabel(): String {
        // Toad-solo mode is checked before the preset switch, so a flat-tow rig driving its car
        // alone shows "RUNABOUT" with the model name, or "Car" if the name is blank, instead of a
        // towing label.
        if (preset == RigPreset.MOTORHOME_FLAT_TOW && isDrivingToadSolo) {
            val modelStr = if (toadModelName.isBlank()) "Car" else toadModelName
            return "RUNABOUT • $modelStr"
        }
        if (isUnhitchedSolo) {
            // Locale.US keeps a dot as the decimal separator whatever the device locale is. A 1.95
            // m solo height shows as "SOLO • 2.0m".
            return "SOLO • ${String.format(Locale.US, "%.1fm", totalRoofHeightMeters)}"
        }
        return when (preset) {
            // For the default caravan, 2500 kg becomes "TOWING • 2.5t Van".
            RigPreset.CARAVAN_4WD -> "TOWING • ${formatTonnes(caravanAtmKg)}t Van"
            RigPreset.HORSE_FLOAT_TRAILER -> "TOWING • ${formatTonnes(caravanAtmKg)}t Float"
            RigPreset.CAMPER_TRAILER -> "TOWING • ${formatTonnes(caravanAtmKg)}t Camper"
            RigPreset.MOTORHOME -> "MOTORHOME • ${String.format(Locale.US, "%.1fm", totalRoofHeightMeters)}"
            // Shows only the towed car mass and not the motorhome mass. With the default of 1100
            // kg the label is "TOWING • MH + 1.1t".
            RigPreset.MOTORHOME_FLAT_TOW -> "TOWING • MH + ${formatTonnes(towedCarMassKg)}t"
            RigPreset.CAMPERVAN -> "VAN • ${String.format(Locale.US, "%.1fm", totalRoofHeightMeters)}"
            RigPreset.BUS_TRUCK_CONVERSION -> "EXPEDITION • ${formatTonnes(vehicleGvmKg)}t"
            RigPreset.COACH_BUS -> "COACH • ${String.format(Locale.US, "%.1fm", totalRoofHeightMeters)}"
            // Uses the effective GCM, so a positive gcmKg appears here. The default 22500 kg with
            // no trailer shows "TRUCK • 22.5t".
            RigPreset.GENERAL_ACCESS_TRUCK -> "TRUCK • ${formatTonnes(effectiveGcmKg)}t"
            RigPreset.FIFTH_WHEELER -> "TOWING • ${formatTonnes(caravanAtmKg)}t 5th"
            RigPreset.SLIDE_ON_CAMPER -> "SLIDE-ON • ${String.format(Locale.US, "%.1fm", totalRoofHeightMeters)}"
            else -> "RIG"
        }
    }

    // Detailed status summary line
    fun statusSummaryLine(): String {
        // Height and length come from the mode-aware getters, while width always comes from
        // combinedWidthMeters, even in solo modes.
        val height = String.format(Locale.US, "%.1f", totalRoofHeightMeters)
        val length = String.format(Locale.US, "%.1f", totalRigLengthMeters)
        val width = String.format(Locale.US, "%.1f", combinedWidthMeters)
        val gcmStr = formatTonnes(effectiveGcmKg)

        // For the CARAVAN_4WD default this gives "2.9m H • 13.5m L • 2.5m W • 5.7t".
        val headerPart = "$height" + "m H • $length" + "m L • $width" + "m W • $gcmStr" + "t"

        // The mode checks follow the same order as the getters, so the prefix always agrees with
        // the figures in headerPart.
        if (preset == RigPreset.MOTORHOME_FLAT_TOW && isDrivingToadSolo) {
            val modelStr = if (toadModelName.isBlank()) "Car" else toadModelName
            val fuelStr = activeFuelType.shortLabel
            return "Runabout Solo ($modelStr) • $headerPart • $fuelStr"
        }

        if (isUnhitchedSolo) {
            return "Solo Vehicle (Unhitched) • $headerPart • ${activeFuelType.shortLabel}"
        }

        // For a full rig, the preset's shortLabel goes in front and the active fuel type's
        // shortLabel goes at the end.
        return "${preset.shortLabel} • $headerPart • ${activeFuelType.shortLabel}"
    }

    // Divides by 1000 and keeps one decimal with Locale.US, so 1350 kg becomes "1.4" and 0 kg
    // becomes "0.0".
    private fun formatTonnes(kg: Double): String {
        val tonnes = kg / 1000.0
        return String.format(Locale.US, "%.1f", tonnes)
    }

    companion object {
        /**
         * Roof height and rig length bounds in meters, held as compile-time constants on the
         * companion.
         */
        const val MIN_ROOF_HEIGHT_METERS = 1.4
        const val MAX_ROOF_HEIGHT_METERS = 4.6
        const val MIN_RIG_LENGTH_METERS = 3.5
        const val MAX_RIG_LENGTH_METERS = 26.0

        /**
         * Returns the default rig profile for the selected Rig Preset.
         */
        fun defaultForPreset(preset: RigPreset): RigProfile {
            // Each branch sets only the fields that differ from the constructor defaults, and
            // everything else is inherited, for example wdhInstalled true and fuelType DIESEL. The
            // when covers every preset, so each value returns a profile.
            return when (preset) {
                RigPreset.CARAVAN_4WD -> RigProfile(
                    vehicleGvmKg = 3200.0,
                    caravanAtmKg = 2500.0,
                    rigType = RigType.FULL_CARAVAN,
                    preset = preset,
                    rigHeightMeters = 2.9,
                    rigLengthMeters = 13.5,
                    fuelTankCapacityLitres = 80.0
                )
                RigPreset.HORSE_FLOAT_TRAILER -> RigProfile(
                    vehicleGvmKg = 3200.0,
                    caravanAtmKg = 2200.0,
                    rigType = RigType.FULL_CARAVAN,
                    preset = preset,
                    rigHeightMeters = 2.75,
                    rigLengthMeters = 11.5,
                    fuelTankCapacityLitres = 80.0,
                    estimatedL100km = 14.0
                )
                RigPreset.CAMPER_TRAILER -> RigProfile(
                    vehicleGvmKg = 3100.0,
                    caravanAtmKg = 1350.0,
                    rigType = RigType.CAMPER,
                    wdhInstalled = false,
                    isOffroadCapable = true,
                    preset = preset,
                    rigHeightMeters = 2.1,
                    rigLengthMeters = 9.8
                )
                // caravanAtmKg matches towedCarMassKg at 1100, so the summed GCM is 5200 + 1100 =
                // 6300 kg while towing.
                RigPreset.MOTORHOME_FLAT_TOW -> RigProfile(
                    vehicleGvmKg = 5200.0,
                    caravanAtmKg = 1100.0,
                    preset = preset,
                    towedCarMassKg = 1100.0,
                    rigHeightMeters = 3.2,
                    rigLengthMeters = 13.2,
                    fuelTankCapacityLitres = 110.0,
                    estimatedL100km = 16.5
                )
                // caravanAtmKg is 0.0 and the preset never counts as towing, so the effective GCM
                // is just the 4495 kg GVM.
                RigPreset.MOTORHOME -> RigProfile(
                    vehicleGvmKg = 4495.0,
                    caravanAtmKg = 0.0,
                    preset = preset,
                    singleRearWheel = false,
                    rigHeightMeters = 3.2,
                    rigLengthMeters = 7.9,
                    fuelTankCapacityLitres = 100.0,
                    estimatedL100km = 15.5
                )
                RigPreset.CAMPERVAN -> RigProfile(
                    vehicleGvmKg = 3550.0,
                    caravanAtmKg = 0.0,
                    rigType = RigType.POPTOP,
                    preset = preset,
                    rigHeightMeters = 2.8,
                    rigLengthMeters = 6.4,
                    fuelTankCapacityLitres = 75.0,
                    estimatedL100km = 11.0
                )
                RigPreset.BUS_TRUCK_CONVERSION -> RigProfile(
                    vehicleGvmKg = 11500.0,
                    caravanAtmKg = 0.0,
                    isOffroadCapable = true,
                    preset = preset,
                    singleRearWheel = false,
                    engineBrakeInstalled = true,
                    rigHeightMeters = 3.8,
                    rigLengthMeters = 10.5,
                    fuelTankCapacityLitres = 260.0,
                    estimatedL100km = 22.0
                )
                RigPreset.COACH_BUS -> RigProfile(
                    vehicleGvmKg = 18000.0,
                    caravanAtmKg = 0.0,
                    isOffroadCapable = false,
                    preset = preset,
                    longRearOverhang = true,
                    singleRearWheel = false,
                    engineBrakeInstalled = true,
                    rigHeightMeters = 3.8,
                    rigLengthMeters = 13.5,
                    fuelTankCapacityLitres = 500.0,
                    estimatedL100km = 28.0
                )
                RigPreset.GENERAL_ACCESS_TRUCK -> RigProfile(
                    vehicleGvmKg = 22500.0,
                    caravanAtmKg = 0.0,
                    isOffroadCapable = false,
                    preset = preset,
                    singleRearWheel = false,
                    engineBrakeInstalled = true,
                    rigHeightMeters = 4.3,
                    rigLengthMeters = 12.5,
                    fuelTankCapacityLitres = 400.0,
                    estimatedL100km = 30.0
                )
                // The 0.05 m overhang-to-hitch value puts the hitch almost at the rear of the tow
                // vehicle. hitchToTrailerAxleMeters and the wheelbase are also longer than the
                // constructor defaults.
                RigPreset.FIFTH_WHEELER -> RigProfile(
                    vehicleGvmKg = 3500.0,
                    caravanAtmKg = 3800.0,
                    wdhInstalled = false,
                    preset = preset,
                    rigHeightMeters = 3.4,
                    rigLengthMeters = 14.5,
                    hitchToTrailerAxleMeters = 6.8,
                    towVehicleWheelbaseMeters = 3.5,
                    rearOverhangToHitchMeters = 0.05,
                    fuelTankCapacityLitres = 110.0,
                    estimatedL100km = 16.5
                )
                // isTowingAuxTrailer keeps its false default, so this profile is not towing and
                // its GCM is the 3200 kg GVM. slideOnCamperMassKg is set to the same 650 kg as the
                // constructor default.
                RigPreset.SLIDE_ON_CAMPER -> RigProfile(
                    vehicleGvmKg = 3200.0,
                    caravanAtmKg = 0.0,
                    wdhInstalled = false,
                    isOffroadCapable = true,
                    preset = preset,
                    rigHeightMeters = 2.9,
                    rigLengthMeters = 5.8,
                    slideOnCamperMassKg = 650.0,
                    estimatedL100km = 13.5
                )
            }
        }
    }
}
