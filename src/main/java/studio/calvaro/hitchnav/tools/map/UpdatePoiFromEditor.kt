/*
 * Saves the editor's name, amenities and notes to the repository, encoding amenities only for
 * CAMPS POIs. On success, it selects a locally patched copy of the POI and reloads the visible
 * POIs. The editor is closed whether or not the save succeeded.
 */
package studio.calvaro.hitchnav.tools.map

import androidx.compose.runtime.MutableState
import studio.calvaro.hitchnav.core.data.MapLayerKind
import studio.calvaro.hitchnav.core.data.MapPoiItem
import studio.calvaro.hitchnav.core.data.MapPoiRepository
import studio.calvaro.hitchnav.tools.camps.RvAmenity
import studio.calvaro.hitchnav.tools.camps.RvAmenityNormalizer

suspend fun updatePoiFromEditor(
    poi: MapPoiItem,
    mapPoiRepository: MapPoiRepository,
    newName: String,
    selectedAmenities: Set<RvAmenity>,
    newNotes: String,
    coordinator: MapVoiceCommandCoordinator,
    reloadPoisForVisibleRegion: () -> Unit,
    editingPoi: MutableState<MapPoiItem?>
) {
    // Non-camp POIs always get a null CSV and a "{}" override JSON, so they never store amenities
    // from this editor.
    val amenitiesCsv = if (poi.layer == MapLayerKind.CAMPS) RvAmenityNormalizer.toCsv(selectedAmenities) else null
    val amenitiesJson = if (poi.layer == MapLayerKind.CAMPS) RvAmenityNormalizer.toOverrideAmenitiesJson(selectedAmenities) else "{}"
    // Position is left at its defaults; only the details are updated here.
    val success = mapPoiRepository.updatePoiPositionAndDetails(
        poi = poi,
        newTitle = newName,
        newAmenitiesCsv = amenitiesCsv,
        amenitiesJson = amenitiesJson,
        notes = newNotes.trim().takeIf { it.isNotBlank() }
    )
    // Notes were trimmed, and blank input was sent as null: "  " becomes null, while " ok "
    // becomes "ok".
    if (success) {
        // This copy is built locally rather than reloaded. For camps, its tags are the amenities'
        // rawKey values; other layers keep their old tags, and notes are not copied into it.
        coordinator.selectPoi(
            poi.copy(
                title = newName,
                tags = if (poi.layer == MapLayerKind.CAMPS) selectedAmenities.map { it.rawKey } else poi.tags
            )
        )
        reloadPoisForVisibleRegion()
    }
    // Runs on failure too, so a failed save still closes the editor.
    editingPoi.value = null
}
