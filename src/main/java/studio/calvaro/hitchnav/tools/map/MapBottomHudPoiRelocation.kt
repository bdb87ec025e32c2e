/*
 * Saves a POI's new position through the repository. Only when that write reports success does it
 * build the moved copy, select it through the voice coordinator and reload the markers. The move
 * state is cleared whether or not the write succeeded.
 */
package studio.calvaro.hitchnav.tools.map

import androidx.compose.runtime.MutableState
import org.maplibre.android.geometry.LatLng
import studio.calvaro.hitchnav.core.data.MapPoiItem
import studio.calvaro.hitchnav.core.data.MapPoiRepository

/** Persists [targetPoi] at [center]; on success selects the moved POI and reloads markers, then ends the move. */
internal suspend fun relocateTargetPoi(
    repository: MapPoiRepository,
    targetPoi: MapPoiItem,
    center: LatLng,
    coordinator: MapVoiceCommandCoordinator,
    reloadPoisForVisibleRegion: () -> Unit,
    movingPinPoi: MutableState<MapPoiItem?>,
) {
    val moved = repository.updatePoiPositionAndDetails(
        poi = targetPoi,
        newLat = center.latitude,
        newLon = center.longitude,
    )
    if (moved) {
        val updated =
            targetPoi.copy(
                latitude = center.latitude,
                longitude = center.longitude,
            )
        coordinator.clearVoiceFocus()
        coordinator.selectPoi(updated)
        reloadPoisForVisibleRegion()
    }
    // This runs even when the update returns false, so a failed write still ends the move instead
    // of leaving the pin in moving mode.
    movingPinPoi.value = null
}
