/*
 * Chooses the card image and the map puck drawable for a rig. The vehicle overload falls back to
 * the default car art when there is no vehicle; otherwise it hands the rig profile and category to
 * the profile overload. That overload returns the default for a missing profile or a daily
 * runabout. Otherwise it derives a driving mode from the profile's solo flags and passes the
 * preset and mode to the last overload, a when over every mode and preset. Those whens have no
 * else branch, so adding a RigModeTarget or RigPreset value stops compilation until it is given
 * artwork here.
 */
package studio.calvaro.hitchnav.tools.garage

import studio.calvaro.hitchnav.R
import studio.calvaro.hitchnav.core.data.GarageCategory
import studio.calvaro.hitchnav.core.data.GarageVehicle
import studio.calvaro.hitchnav.core.data.RigModeTarget
import studio.calvaro.hitchnav.core.data.RigPreset
import studio.calvaro.hitchnav.core.data.RigProfile

object RigArtworkResolver {

    /**
     * Car puck art used for both card and map whenever no rig-specific artwork applies: no
     * vehicle, no profile, a daily runabout, TOAD_SOLO mode, or a trailer preset in UNHITCHED_SOLO
     * mode.
     */
    val DEFAULT_ARTWORK = RigArtwork(
        cardDrawableRes = R.drawable.ic_puck_car,
        mapPuckDrawableRes = R.drawable.ic_puck_car,
    )

    fun resolve(vehicle: GarageVehicle?): RigArtwork {
        return if (vehicle == null) {
            DEFAULT_ARTWORK
        } else {
            resolve(
                rigProfile = vehicle.rigProfile,
                category = vehicle.category,
            )
        }
    }

    /**
     * category defaults to null, so callers that omit it never take the runabout shortcut and
     * always go through mode resolution when a profile is given.
     */
    fun resolve(
        rigProfile: RigProfile?,
        category: GarageCategory? = null,
    ): RigArtwork {
        // Daily runabouts use the default car puck/map art, not tow-rig imagery.
        if (rigProfile == null || category == GarageCategory.DAILY_RUNABOUT) return DEFAULT_ARTWORK

        // The checks run in this order, so a profile with both isDrivingToadSolo and
        // isUnhitchedSolo set resolves to TOAD_SOLO. Example: MOTORHOME_FLAT_TOW with
        // isUnhitchedSolo true and isDrivingToadSolo false gives MOTORHOME_SOLO and motorhome art.
        // The same flags on CAMPER_TRAILER give UNHITCHED_SOLO and default art. The order matches
        // RigPillLabelResolver.resolveActiveMode, so keep the two in step for pill and artwork to
        // agree.
        val modeTarget = when {
            rigProfile.isDrivingToadSolo -> RigModeTarget.TOAD_SOLO
            rigProfile.isUnhitchedSolo && rigProfile.preset == RigPreset.MOTORHOME_FLAT_TOW -> RigModeTarget.MOTORHOME_SOLO
            rigProfile.isUnhitchedSolo -> RigModeTarget.UNHITCHED_SOLO
            else -> RigModeTarget.HITCHED_TOWING
        }

        return resolve(
            preset = rigProfile.preset,
            mode = modeTarget,
        )
    }

    /**
     * mode defaults to HITCHED_TOWING, so passing a preset alone returns that preset's towing
     * artwork.
     */
    fun resolve(preset: RigPreset, mode: RigModeTarget = RigModeTarget.HITCHED_TOWING): RigArtwork =
        when (mode) {
            // TOAD_SOLO gets the car art whatever the preset is.
            RigModeTarget.TOAD_SOLO -> DEFAULT_ARTWORK
            // Chosen on mode alone, ignoring preset, so any preset passed with MOTORHOME_SOLO gets
            // motorhome art.
            RigModeTarget.MOTORHOME_SOLO -> RigArtwork(
                cardDrawableRes = R.drawable.img_rig_motorhome,
                mapPuckDrawableRes = R.drawable.ic_puck_motorhome,
            )
            // Unhitched, the self-contained presets keep their own art, and MOTORHOME_FLAT_TOW
            // shares the plain motorhome drawables. The trailer-type presets fall back to the
            // default car art.
            RigModeTarget.UNHITCHED_SOLO -> when (preset) {
                RigPreset.MOTORHOME, RigPreset.MOTORHOME_FLAT_TOW -> RigArtwork(
                    cardDrawableRes = R.drawable.img_rig_motorhome,
                    mapPuckDrawableRes = R.drawable.ic_puck_motorhome,
                )
                RigPreset.CAMPERVAN -> RigArtwork(
                    cardDrawableRes = R.drawable.img_rig_campervan,
                    mapPuckDrawableRes = R.drawable.ic_puck_campervan,
                )
                RigPreset.SLIDE_ON_CAMPER -> RigArtwork(
                    cardDrawableRes = R.drawable.img_rig_slideon,
                    mapPuckDrawableRes = R.drawable.ic_puck_slideon,
                )
                RigPreset.BUS_TRUCK_CONVERSION -> RigArtwork(
                    cardDrawableRes = R.drawable.img_rig_truck,
                    mapPuckDrawableRes = R.drawable.ic_puck_truck,
                )
                RigPreset.GENERAL_ACCESS_TRUCK -> RigArtwork(
                    cardDrawableRes = R.drawable.img_rig_ga_truck,
                    mapPuckDrawableRes = R.drawable.ic_puck_ga_truck,
                )
                RigPreset.COACH_BUS -> RigArtwork(
                    cardDrawableRes = R.drawable.img_rig_coach,
                    mapPuckDrawableRes = R.drawable.ic_puck_coach,
                )
                RigPreset.CARAVAN_4WD,
                RigPreset.HORSE_FLOAT_TRAILER,
                RigPreset.CAMPER_TRAILER,
                RigPreset.FIFTH_WHEELER,
                -> DEFAULT_ARTWORK
            }
            // Hitched, every preset has its own art. MOTORHOME_FLAT_TOW switches to the _tow
            // drawables here, while the other self-contained presets reuse their unhitched
            // drawables. The trailer presets get their combined drawables only in this branch.
            RigModeTarget.HITCHED_TOWING -> when (preset) {
                RigPreset.MOTORHOME -> RigArtwork(
                    cardDrawableRes = R.drawable.img_rig_motorhome,
                    mapPuckDrawableRes = R.drawable.ic_puck_motorhome,
                )
                RigPreset.MOTORHOME_FLAT_TOW -> RigArtwork(
                    cardDrawableRes = R.drawable.img_rig_motorhome_tow,
                    mapPuckDrawableRes = R.drawable.ic_puck_motorhome_tow,
                )
                RigPreset.CAMPERVAN -> RigArtwork(
                    cardDrawableRes = R.drawable.img_rig_campervan,
                    mapPuckDrawableRes = R.drawable.ic_puck_campervan,
                )
                RigPreset.SLIDE_ON_CAMPER -> RigArtwork(
                    cardDrawableRes = R.drawable.img_rig_slideon,
                    mapPuckDrawableRes = R.drawable.ic_puck_slideon,
                )
                RigPreset.BUS_TRUCK_CONVERSION -> RigArtwork(
                    cardDrawableRes = R.drawable.img_rig_truck,
                    mapPuckDrawableRes = R.drawable.ic_puck_truck,
                )
                RigPreset.GENERAL_ACCESS_TRUCK -> RigArtwork(
                    cardDrawableRes = R.drawable.img_rig_ga_truck,
                    mapPuckDrawableRes = R.drawable.ic_puck_ga_truck,
                )
                RigPreset.COACH_BUS -> RigArtwork(
                    cardDrawableRes = R.drawable.img_rig_coach,
                    mapPuckDrawableRes = R.drawable.ic_puck_coach,
                )
                RigPreset.CARAVAN_4WD -> RigArtwork(
                    cardDrawableRes = R.drawable.img_rig_car_caravan,
                    mapPuckDrawableRes = R.drawable.ic_puck_car_caravan,
                )
                RigPreset.HORSE_FLOAT_TRAILER -> RigArtwork(
                    cardDrawableRes = R.drawable.img_rig_horse_float,
                    mapPuckDrawableRes = R.drawable.ic_puck_horse_float,
                )
                RigPreset.CAMPER_TRAILER -> RigArtwork(
                    cardDrawableRes = R.drawable.img_rig_car_trailer,
                    mapPuckDrawableRes = R.drawable.ic_puck_car_trailer,
                )
                RigPreset.FIFTH_WHEELER -> RigArtwork(
                    cardDrawableRes = R.drawable.img_rig_gooseneck,
                    mapPuckDrawableRes = R.drawable.ic_puck_gooseneck,
                )
            }
        }
}
