/*
 * Turns a pending pin draft into a stored POI placed at the map center, with the draft kind
 * choosing which repository insert is used. If the current UI state has the new POI's layer
 * disabled, the coordinator switches it on so the marker is not filtered out. The POI is then
 * selected, markers reload and the draft is cleared to end placement.
 */
package studio.calvaro.hitchnav.tools.map

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.maplibre.android.geometry.LatLng
import studio.calvaro.hitchnav.core.data.HazardPinRecord
import studio.calvaro.hitchnav.core.data.MapLayerKind
import studio.calvaro.hitchnav.core.data.MapPoiRepository

/** Creates a local POI at [center] for [draft], enables its layer filter, selects it, and reloads markers. */
internal suspend fun createPinFromDraftAtCenter(
    draft: PendingMapPinDraft,
    repository: MapPoiRepository,
    center: LatLng,
    coordinator: MapVoiceCommandCoordinator,
    reloadPoisForVisibleRegion: () -> Unit,
    uiState: State<MapUiState>,
    placingPinDraft: MutableState<PendingMapPinDraft?>,
) {
    val createdPoi =
        when (draft.kind) {
            NewPinKind.HAZARD ->
                repository.insertHazardPin(
                    HazardPinRecord(
                        title = draft.title,
                        category = draft.hazardCategory,
                        latitude = center.latitude,
                        longitude = center.longitude,
                        clearanceMeters = draft.clearanceMeters,
                    ),
                )
            NewPinKind.CAMP ->
                repository.insertLocalCampOrUtilityPin(
                    title = draft.title,
                    layer = MapLayerKind.CAMPS,
                    lat = center.latitude,
                    lon = center.longitude,
                    notes = draft.notes,
                )
            // Only this branch forwards the hasDump and hasWater flags; the CAMP call leaves them
            // to whatever the insert uses when they are omitted.
            NewPinKind.DUMP_WATER ->
                repository.insertLocalCampOrUtilityPin(
                    title = draft.title,
                    layer = MapLayerKind.DUMP_WATER,
                    lat = center.latitude,
                    lon = center.longitude,
                    notes = draft.notes,
                    hasDump = draft.hasDump,
                    hasWater = draft.hasWater,
                )
        }
    // The guard keeps toggleLayer from being called for a layer the current snapshot already has
    // enabled.
    if (createdPoi.layer !in uiState.value.enabledLayers) {
        coordinator.toggleLayer(createdPoi.layer)
    }
    coordinator.selectPoi(createdPoi)
    reloadPoisForVisibleRegion()
    // This is reached only after the insert, selection and reload finish; if an insert throws, the
    // draft stays set.
    placingPinDraft.value = null
}
