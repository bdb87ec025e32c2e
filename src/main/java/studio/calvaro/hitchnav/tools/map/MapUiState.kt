/*
 * Holds the map screen's UI state: enabled layers, selected POI, queued voice focus, packs sheet
 * visibility, GPS following, visible POI count and satellite view.
 */
package studio.calvaro.hitchnav.tools.map

import studio.calvaro.hitchnav.core.data.MapLayerKind
import studio.calvaro.hitchnav.core.data.MapPoiItem

/**
 * By default only layer kinds whose defaultEnabled flag is true are on, GPS following is on, and
 * nothing is selected.
 */
data class MapUiState(
    val enabledLayers: Set<MapLayerKind> = MapLayerKind.entries.filter { it.defaultEnabled }.toSet(),
    val selectedPoi: MapPoiItem? = null,
    /** Queued focus from voice. */
    val voiceFocus: MapFocusRequest? = null,
    /** Offline region packs sheet over map. */
    val packsSheetOpen: Boolean = false,
    /** Auto-recenter camera on GPS position. */
    val followGps: Boolean = true,
    val visiblePoiCount: Int = 0,
    val satelliteViewEnabled: Boolean = false,
)
