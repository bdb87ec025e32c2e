/*
 * Stores a new POI from a pending draft at a GPS fix's latitude and longitude, with the draft kind
 * choosing either the hazard insert or the shared camp/utility insert. If the UI state filters out
 * the created POI's layer, the coordinator enables it. The POI is then selected and markers
 * reloaded. No draft state is passed in here, so nothing is cleared afterwards.
 */
package studio.calvaro.hitchnav.tools.map

import androidx.compose.runtime.State
import studio.calvaro.hitchnav.core.data.HazardPinRecord
import studio.calvaro.hitchnav.core.data.MapLayerKind
import studio.calvaro.hitchnav.core.data.MapPoiRepository
import studio.calvaro.hitchnav.core.location.GpsFrame

/** Creates a local POI at the current GPS [fix] for [draft], enables its layer filter, selects it, and reloads markers. */
internal suspend fun createPinFromDraftAtFix(
    draft: PendingMapPinDraft,
    repository: MapPoiRepository,
    fix: GpsFrame,
    coordinator: MapVoiceCommandCoordinator,
    reloadPoisForVisibleRegion: () -> Unit,
    uiState: State<MapUiState>,
) {
    val createdPoi =
        when (draft.kind) {
            NewPinKind.HAZARD ->
                repository.insertHazardPin(
                    HazardPinRecord(
                        title = draft.title,
                        category = draft.hazardCategory,
                        latitude = fix.latitude,
                        longitude = fix.longitude,
                        clearanceMeters = draft.clearanceMeters,
                    ),
                )
            NewPinKind.CAMP ->
                repository.insertLocalCampOrUtilityPin(
                    title = draft.title,
                    layer = MapLayerKind.CAMPS,
                    lat = fix.latitude,
                    lon = fix.longitude,
                    notes = draft.notes,
                )
            // Only DUMP_WATER passes the hasDump and hasWater flags; CAMP omits them.
            NewPinKind.DUMP_WATER ->
                repository.insertLocalCampOrUtilityPin(
                    title = draft.title,
                    layer = MapLayerKind.DUMP_WATER,
                    lat = fix.latitude,
                    lon = fix.longitude,
                    notes = draft.notes,
                    hasDump = draft.hasDump,
                    hasWater = draft.hasWater,
                )
        }
    // Enabled layers are read from the UI state at this moment, so a layer already switched on is
    // not toggled again.
    if (createdPoi.layer !in uiState.value.enabledLayers) {
        coordinator.toggleLayer(createdPoi.layer)
    }
    coordinator.selectPoi(createdPoi)
    reloadPoisForVisibleRegion()
}
