package studio.calvaro.hitchnav.tools.map

import studio.calvaro.hitchnav.core.data.MapLayerKind
import studio.calvaro.hitchnav.core.data.MapPoiItem

/** One-shot focus request applied to the map state by voice handlers. */
data class MapFocusRequest(
    val requestId: Long,
    val targetLat: Double,
    val targetLon: Double,
    val zoom: Double = 12.0,
    val bannerTitle: String,
    val layer: MapLayerKind,
    val highlightedIds: Set<String> = emptySet(),
    val matchedItems: List<MapPoiItem> = emptyList(),
)
