/*
 * Flushes the pending community upload queue. When that uploaded at least one item and the map
 * style has loaded, it reloads the POIs for the visible map region so that the new items can
 * appear. Every state holder is forwarded unchanged to reloadPoisForVisibleRegion.
 */
package studio.calvaro.hitchnav.tools.map

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import org.maplibre.android.maps.MapLibreMap

import studio.calvaro.hitchnav.core.data.GarageState
import studio.calvaro.hitchnav.core.data.MapLayerKind
import studio.calvaro.hitchnav.core.data.MapPoiItem
import studio.calvaro.hitchnav.core.data.MapPoiRepository
import studio.calvaro.hitchnav.tools.coverage.CoverageOverlayPrefsState

internal suspend fun reloadPoisIfStyleReady(
    context: Context,
    styleReady: MutableState<Boolean>,
    isPureNavigation: Boolean,
    scope: CoroutineScope,
    mapRef: MutableState<MapLibreMap?>,
    poiReloadJob: MutableState<Job?>,
    poisByLayer: MutableState<Map<MapLayerKind, List<MapPoiItem>>>,
    portalPoisByLayer: MutableState<Map<PortalExploreLayer, List<PortalExplorePoi>>>,
    selectedPortalPoi: MutableState<PortalExplorePoi?>,
    garage: State<GarageState>,
    coverageState: State<CoverageOverlayPrefsState>,
    uiState: State<MapUiState>,
    enabledExploreLayers: State<Set<PortalExploreLayer>>,
    mapPoiRepository: MapPoiRepository,
    coordinator: MapVoiceCommandCoordinator,
) {
    // The upload runs first and suspends until it returns the count of uploaded items; a count of
    // zero leaves the map as it is.
    val uploaded = PortalCommunityStore.syncPendingQueue(context)
    // Only reload when queued items were actually uploaded and the map style is loaded.
    if (uploaded > 0 && styleReady.value) {
        // If the style is not ready, the reload is skipped even after a successful upload, and
        // this call does not retry it.
        reloadPoisForVisibleRegion(
            isPureNavigation = isPureNavigation,
            scope = scope,
            mapRef = mapRef,
            styleReady = styleReady,
            poiReloadJob = poiReloadJob,
            poisByLayer = poisByLayer,
            portalPoisByLayer = portalPoisByLayer,
            selectedPortalPoi = selectedPortalPoi,
            context = context,
            garage = garage,
            coverageState = coverageState,
            uiState = uiState,
            enabledExploreLayers = enabledExploreLayers,
            mapPoiRepository = mapPoiRepository,
            coordinator = coordinator,
        )
    }
}
