/*
 * Builds the label, accent and tap action for the rig pill from the garage state. With no active
 * vehicle it offers to add one. Otherwise resolveSingleVehicle handles the runabout case, derives
 * the driving mode with resolveActiveMode and passes preset and mode to resolve, whose exhaustive
 * when sets the pill per preset. The top-level resolve then swaps the action for the rig switcher
 * whenever more than one vehicle is saved, so per-preset actions reach the pill only when a single
 * vehicle is saved.
 */
package studio.calvaro.hitchnav.tools.garage

import studio.calvaro.hitchnav.core.data.GarageCategory
import studio.calvaro.hitchnav.core.data.GarageState
import studio.calvaro.hitchnav.core.data.GarageVehicle
import studio.calvaro.hitchnav.core.data.RigModeTarget
import studio.calvaro.hitchnav.core.data.RigPreset
import studio.calvaro.hitchnav.core.data.RigProfile

object RigPillLabelResolver {

    fun resolve(garageState: GarageState): RigPillSpec {
        // A missing active vehicle returns early, before the vehicle count is read, so saved but
        // inactive vehicles still give the Add Rig pill with OPEN_GARAGE.
        val activeVehicle = garageState.activeVehicle
            ?: return RigPillSpec(
                label = "Add Rig",
                accent = RigPillAccent.ADD_RIG,
                action = RigPillAction.OPEN_GARAGE,
            )

        // Example: two saved vehicles with an active CAMPERVAN keep the label Campervan and the
        // accent SELF_CONTAINED but tap to OPEN_RIG_SWITCHER. With one vehicle, the action stays
        // OPEN_GARAGE.
        val hasMultipleVehicles = garageState.vehicles.size > 1
        val spec = resolveSingleVehicle(activeVehicle)
        // When multiple vehicles are saved the tap opens the rig switcher.
        return if (hasMultipleVehicles) spec.copy(action = RigPillAction.OPEN_RIG_SWITCHER) else spec
    }

    fun resolveSingleVehicle(vehicle: GarageVehicle): RigPillSpec {
        val rigProfile = vehicle.rigProfile
        // Only a runabout in neither solo state gets the fixed Runabout pill; with either solo
        // flag set, it falls through to the preset-based pill. RigArtworkResolver returns default
        // art for every runabout regardless of flags.
        if (vehicle.category == GarageCategory.DAILY_RUNABOUT && !rigProfile.isUnhitchedSolo && !rigProfile.isDrivingToadSolo) {
            return RigPillSpec(
                label = "Runabout",
                accent = RigPillAccent.SELF_CONTAINED,
                action = RigPillAction.OPEN_GARAGE,
            )
        }

        val modeTarget = resolveActiveMode(rigProfile)
        return resolve(
            preset = rigProfile.preset,
            mode = modeTarget,
        )
    }

    /**
     * mode defaults to HITCHED_TOWING. The when has no else, so a new RigPreset must be given a
     * pill here before the code compiles.
     */
    fun resolve(
        preset: RigPreset,
        mode: RigModeTarget = RigModeTarget.HITCHED_TOWING,
    ): RigPillSpec = when (preset) {
        // ── Tow-capable rigs: label reflects active mode ──────────────────────
        RigPreset.MOTORHOME_FLAT_TOW -> {
            // Has 3 driving modes (Motorhome / Hitched / Runabout), so show the
            // current mode and open the picker on tap.
            when (mode) {
                RigModeTarget.HITCHED_TOWING ->
                    RigPillSpec(
                        label = "Hitched",
                        accent = RigPillAccent.HITCHED_EMERALD,
                        action = RigPillAction.OPEN_MODE_PICKER,
                    )
                // TOAD_SOLO shows Runabout with the sage accent, the same as the motorhome-solo
                // case, so only Hitched uses emerald for this preset.
                RigModeTarget.TOAD_SOLO ->
                    RigPillSpec(
                        label = "Runabout",
                        accent = RigPillAccent.UNHITCHED_SAGE,
                        action = RigPillAction.OPEN_MODE_PICKER,
                    )
                // resolveActiveMode never yields UNHITCHED_SOLO for this preset, but direct
                // callers of this overload can pass it, and it shows the same Motorhome pill.
                RigModeTarget.MOTORHOME_SOLO, RigModeTarget.UNHITCHED_SOLO ->
                    RigPillSpec(
                        label = "Motorhome",
                        accent = RigPillAccent.UNHITCHED_SAGE,
                        action = RigPillAction.OPEN_MODE_PICKER,
                    )
            }
        }

        // Trailer presets have two states, so the pill flips between Hitched and Unhitched through
        // TOGGLE_TOW_SOLO.
        RigPreset.CARAVAN_4WD,
        RigPreset.HORSE_FLOAT_TRAILER,
        RigPreset.CAMPER_TRAILER,
        RigPreset.FIFTH_WHEELER,
        -> when (mode) {
            // MOTORHOME_SOLO comes from resolveActiveMode only for MOTORHOME_FLAT_TOW; passed here
            // directly, it reads as hitched.
            RigModeTarget.HITCHED_TOWING, RigModeTarget.MOTORHOME_SOLO ->
                RigPillSpec(
                    label = "Hitched",
                    accent = RigPillAccent.HITCHED_EMERALD,
                    action = RigPillAction.TOGGLE_TOW_SOLO,
                )
            // TOAD_SOLO, produced whenever isDrivingToadSolo is set, reads as Unhitched for these
            // presets.
            RigModeTarget.UNHITCHED_SOLO, RigModeTarget.TOAD_SOLO ->
                RigPillSpec(
                    label = "Unhitched",
                    accent = RigPillAccent.UNHITCHED_SAGE,
                    action = RigPillAction.TOGGLE_TOW_SOLO,
                )
        }

        // ── Self-contained rigs: type name, always opens Garage ───────────────
        RigPreset.MOTORHOME -> RigPillSpec(
            label = "Motorhome",
            accent = RigPillAccent.SELF_CONTAINED,
            action = RigPillAction.OPEN_GARAGE,
        )

        RigPreset.CAMPERVAN -> RigPillSpec(
            label = "Campervan",
            accent = RigPillAccent.SELF_CONTAINED,
            action = RigPillAction.OPEN_GARAGE,
        )

        RigPreset.SLIDE_ON_CAMPER -> RigPillSpec(
            label = "Slide-On",
            accent = RigPillAccent.SELF_CONTAINED,
            action = RigPillAction.OPEN_GARAGE,
        )

        // BUS_TRUCK_CONVERSION and GENERAL_ACCESS_TRUCK share the Truck label and accent, so the
        // pill alone does not tell them apart; their artwork differs.
        RigPreset.BUS_TRUCK_CONVERSION -> RigPillSpec(
            label = "Truck",
            accent = RigPillAccent.SELF_CONTAINED,
            action = RigPillAction.OPEN_GARAGE,
        )

        RigPreset.COACH_BUS -> RigPillSpec(
            label = "Coach",
            accent = RigPillAccent.SELF_CONTAINED,
            action = RigPillAction.OPEN_GARAGE,
        )

        RigPreset.GENERAL_ACCESS_TRUCK -> RigPillSpec(
            label = "Truck",
            accent = RigPillAccent.SELF_CONTAINED,
            action = RigPillAction.OPEN_GARAGE,
        )
    }

    /**
     * isDrivingToadSolo wins first, then isUnhitchedSolo, where only MOTORHOME_FLAT_TOW gets
     * MOTORHOME_SOLO. Example: CAMPERVAN with isUnhitchedSolo true gives UNHITCHED_SOLO, which
     * resolve ignores for self-contained presets, so the pill still reads Campervan.
     */
    fun resolveActiveMode(rig: RigProfile): RigModeTarget = when {
        rig.isDrivingToadSolo -> RigModeTarget.TOAD_SOLO
        rig.isUnhitchedSolo && rig.preset == RigPreset.MOTORHOME_FLAT_TOW -> RigModeTarget.MOTORHOME_SOLO
        rig.isUnhitchedSolo -> RigModeTarget.UNHITCHED_SOLO
        else -> RigModeTarget.HITCHED_TOWING
    }
}
