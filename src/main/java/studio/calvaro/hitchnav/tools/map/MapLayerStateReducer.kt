/*
 * Pure transitions for the map screen: each method takes an immutable MapUiState and returns a
 * changed copy, so the caller keeps the one current state and replaces it with each result.
 * Toggling layers and applying a voice focus both keep selectedPoi in step with the enabled
 * layers. A focus request stays on the state until clearVoiceFocus runs. Helpers also filter POIs
 * down to enabled layers and pick the puck icon key from the rig.
 */
package studio.calvaro.hitchnav.tools.map

import studio.calvaro.hitchnav.core.data.GarageCategory
import studio.calvaro.hitchnav.core.data.MapLayerKind
import studio.calvaro.hitchnav.core.data.MapPoiItem
import studio.calvaro.hitchnav.core.data.RigPreset
import studio.calvaro.hitchnav.core.data.RigProfile

/**
 * Reusable layer-state transitions for the map screen — no MapLibre dependency.
 */
object MapLayerStateReducer {

    fun toggleLayer(state: MapUiState, kind: MapLayerKind): MapUiState {
        val next = state.enabledLayers.toMutableSet()
        // add returns false when the layer is already on, so a single call turns an off layer on
        // and an on layer off.
        if (!next.add(kind)) next.remove(kind)
        val sel = state.selectedPoi
        // A selection whose layer was just turned off is dropped, so selectedPoi never points into
        // a hidden layer.
        return state.copy(
            enabledLayers = next,
            selectedPoi = if (sel != null && sel.layer !in next) null else sel,
        )
    }

    fun applyVoiceFocus(state: MapUiState, request: MapFocusRequest): MapUiState {
        // Set addition only turns the requested layer on; other enabled layers stay, and an
        // already-enabled layer is unchanged.
        val layers = state.enabledLayers + request.layer
        // selectedPoi becomes the first matched item, or null when nothing matched; GPS follow is
        // switched off along with the focus.
        return state.copy(
            enabledLayers = layers,
            selectedPoi = request.matchedItems.firstOrNull(),
            voiceFocus = request,
            followGps = false,
        )
    }

    /**
     * Only the request is cleared; the layers, selection and followGps set by applyVoiceFocus stay
     * as they are.
     */
    fun clearVoiceFocus(state: MapUiState): MapUiState =
        state.copy(voiceFocus = null)

    fun selectPoi(state: MapUiState, poi: MapPoiItem?): MapUiState =
        state.copy(selectedPoi = poi)

    fun setPacksSheetOpen(state: MapUiState, open: Boolean): MapUiState =
        state.copy(packsSheetOpen = open)

    fun setFollowGps(state: MapUiState, follow: Boolean): MapUiState =
        state.copy(followGps = follow)

    fun setSatelliteViewEnabled(state: MapUiState, enabled: Boolean): MapUiState =
        state.copy(satelliteViewEnabled = enabled)

    fun filterVisiblePois(
        allByLayer: Map<MapLayerKind, List<MapPoiItem>>,
        enabledLayers: Set<MapLayerKind>,
    ): Map<MapLayerKind, List<MapPoiItem>> =
        allByLayer.filterKeys { it in enabledLayers }

    /**
     * Puck icon key for the current rig; falls back to the car puck when there is no rig,
     * the garage category is a daily runabout, or the toad is driven solo.
     */
    fun resolvePuckIconKey(
        rigProfile: RigProfile?,
        garageCategory: GarageCategory?,
    ): String {
        if (rigProfile == null) return "puck-CAR"
        if (garageCategory == GarageCategory.DAILY_RUNABOUT) {
            return "puck-CAR"
        }
        if (rigProfile.isDrivingToadSolo) {
            return "puck-CAR"
        }
        // Checked after the toad-solo case, so that case wins: an unhitched MOTORHOME_FLAT_TOW
        // shows the motorhome puck, while other unhitched presets show the car.
        if (rigProfile.isUnhitchedSolo) {
            return if (rigProfile.preset == RigPreset.MOTORHOME_FLAT_TOW) {
                "puck-MOTORHOME"
            } else {
                "puck-CAR"
            }
        }
        // Uses the enum name directly, e.g. MOTORHOME_FLAT_TOW gives "puck-MOTORHOME_FLAT_TOW".
        return "puck-${rigProfile.preset.name}"
    }
}
