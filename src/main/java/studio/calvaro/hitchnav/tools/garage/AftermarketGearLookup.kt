/*
 * Runs one online spec lookup and writes its outcome into shared Compose state. The preset becomes
 * a category string, which is sent with the make, model and year text. The busy flag is then
 * cleared. On success the estimate goes into the receiver state and is merged into the vehicle
 * through onSpecChange. On failure only lookupError is set.
 */
package studio.calvaro.hitchnav.tools.garage

import androidx.compose.runtime.MutableState

import studio.calvaro.hitchnav.core.data.GarageVehicleSpec
import studio.calvaro.hitchnav.core.data.RigPreset
import studio.calvaro.hitchnav.core.data.RigSpecLookupEstimate
import studio.calvaro.hitchnav.core.data.RigSpecLookupRequest
import studio.calvaro.hitchnav.core.data.RigSpecSource
import studio.calvaro.hitchnav.core.data.RigSpecsLookupClient
import studio.calvaro.hitchnav.core.data.UnitDimensionSpec

// Looks up base dimensions online and applies them to the towed unit if there is one, else to the base unit.
internal suspend fun MutableState<RigSpecLookupEstimate?>.lookUpAftermarketEstimate(
    preset: RigPreset,
    lookupClient: RigSpecsLookupClient,
    lookupMake: MutableState<String>,
    lookupModel: MutableState<String>,
    lookupYear: MutableState<String>,
    lookupBusy: MutableState<Boolean>,
    targetUnit: UnitDimensionSpec,
    vehicle: GarageVehicleSpec,
    onSpecChange: (GarageVehicleSpec) -> Unit,
    lookupError: MutableState<String?>,
) {
    val result = lookupClient.lookupParked(
        RigSpecLookupRequest(
            category = when (preset) {
                // This is a when expression over the enum, so it must cover every RigPreset, and a
                // new preset without a category fails to compile.
                RigPreset.GENERAL_ACCESS_TRUCK, RigPreset.BUS_TRUCK_CONVERSION -> "RIGID_TRUCK"
                RigPreset.MOTORHOME, RigPreset.MOTORHOME_FLAT_TOW -> "MOTORHOME"
                RigPreset.COACH_BUS -> "COACH_BUS"
                RigPreset.CAMPERVAN -> "CAMPERVAN"
                RigPreset.CARAVAN_4WD, RigPreset.CAMPER_TRAILER, RigPreset.FIFTH_WHEELER -> "CARAVAN"
                // Slide-on campers are looked up under the tow-vehicle category, not a camper one.
                RigPreset.SLIDE_ON_CAMPER -> "TOW_VEHICLE"
                RigPreset.HORSE_FLOAT_TRAILER -> "HORSE_FLOAT"
            },
            make = lookupMake.value,
            model = lookupModel.value,
            year = lookupYear.value,
        ),
    )
    // The flag is cleared before the result is read, so it is off after both success and failure.
    lookupBusy.value = false
    // If the failure has no message, the fixed fallback text is shown instead.
    result
        .onSuccess { estimate ->
            value = estimate
            // The estimate fills in only the dimensions it has. For example, an estimate of 3000
            // height, null length and 2400 width on a unit of 2800/6000/2300 gives 3000/6000/2400.
            val base = targetUnit.copy(
                baseHeightMm = estimate.baseHeightMm ?: targetUnit.baseHeightMm,
                baseLengthMm = estimate.baseLengthMm ?: targetUnit.baseLengthMm,
                baseWidthMm = estimate.baseWidthMm ?: targetUnit.baseWidthMm,
            )
            // The merged unit always starts from targetUnit, whichever slot it lands in. Either
            // way the source is marked as an estimate and user confirmation is reset.
            onSpecChange(
                if (vehicle.towedUnit != null) {
                    vehicle.copy(
                        towedUnit = base,
                        specSource = RigSpecSource.GEMINI_ESTIMATE,
                        dimensionsConfirmedByUser = false,
                    )
                } else {
                    vehicle.copy(
                        towUnit = base,
                        specSource = RigSpecSource.GEMINI_ESTIMATE,
                        dimensionsConfirmedByUser = false,
                    )
                },
            )
        }
        .onFailure { ex -> lookupError.value = ex.message ?: "Could not look up specs online." }
}
