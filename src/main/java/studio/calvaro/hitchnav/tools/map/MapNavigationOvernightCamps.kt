/*
 * Queries the repository for overnight camps around a stop and publishes the result to Compose
 * state, clearing the loading flag afterwards.
 */
package studio.calvaro.hitchnav.tools.map

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import studio.calvaro.hitchnav.core.data.GarageState
import studio.calvaro.hitchnav.core.data.TouringSettings
import studio.calvaro.hitchnav.tools.camps.CampStopPlace
import studio.calvaro.hitchnav.tools.camps.CampsStopsRepository

internal suspend fun loadMapNavigationOvernightCamps(
    repository: CampsStopsRepository,
    stopLat: Double,
    stopLon: Double,
    touringSettings: TouringSettings,
    garage: State<GarageState>,
    overnightCamps: MutableState<List<CampStopPlace>>,
    overnightCampsLoading: MutableState<Boolean>,
) {
    // Searches a radius of 60.0 around the stop, filtered by the touring camp-fee setting and the
    // active rig's total length in meters, which is null when no vehicle or rig profile is set.
    val camps = repository.queryOvernightCampsNearPoint(
        stopLat,
        stopLon,
        60.0,
        touringSettings.campFees,
        garage.value.activeVehicle?.rigProfile?.totalRigLengthMeters,
    )
    overnightCamps.value = camps
    // The flag is cleared only after the list is set; if the query throws, neither state changes
    // and loading stays true.
    overnightCampsLoading.value = false
}
