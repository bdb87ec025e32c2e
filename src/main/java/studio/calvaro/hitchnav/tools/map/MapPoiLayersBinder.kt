/*
 * Manages the MapLibre GeoJSON sources and symbol layers that draw one layer of POI pins per
 * MapLayerKind, plus a ring layer that marks highlighted POIs. initializePoiLayers must run on a
 * style first to create every source and layer. syncPoiLayers then rebuilds each source's GeoJSON
 * and sets each layer's visibility. queryTappedPoi maps a rendered feature back to its item
 * through the "id" and "layer" properties that the feature builders write. All of these rely on
 * the same ids from sourceId and layerId and on the same feature property names.
 */
package studio.calvaro.hitchnav.tools.map

import android.content.Context
import android.graphics.RectF
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression.get
import org.maplibre.android.style.expressions.Expression.interpolate
import org.maplibre.android.style.expressions.Expression.linear
import org.maplibre.android.style.expressions.Expression.stop
import org.maplibre.android.style.expressions.Expression.zoom
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import studio.calvaro.hitchnav.core.data.HazardPinCategory
import studio.calvaro.hitchnav.core.data.MapLayerKind
import studio.calvaro.hitchnav.core.data.MapPoiItem

object MapPoiLayersBinder {
    /**
     * Used as the initial content of every source and returned for empty input, so setting it
     * clears a source's pins.
     */
    private const val EMPTY_FC = """{"type":"FeatureCollection","features":[]}"""

    /** Source and layer for the ring marking highlighted POIs. */
    private const val SRC_HIGHLIGHT = "hitchnav-poi-highlight-src"
    private const val LYR_HIGHLIGHT = "hitchnav-poi-highlight-lyr"

    /**
     * The id comes from the lowercased enum name, so FUEL gives "hitchnav-src-fuel". Renaming an
     * enum constant changes both this id and the one from layerId.
     */
    internal fun sourceId(kind: MapLayerKind) = "hitchnav-src-${kind.name.lowercase()}"

    internal fun layerId(kind: MapLayerKind) = "hitchnav-lyr-${kind.name.lowercase()}"

    /**
     * Sources and layers are only added when they are missing, so repeated calls on the same style
     * add nothing. Each layer goes directly below the puck layer, so kind layers added later stack
     * above the highlight ring, in entry order.
     */
    fun initializePoiLayers(style: Style) {
        if (style.getSource(SRC_HIGHLIGHT) == null) {
            style.addSource(GeoJsonSource(SRC_HIGHLIGHT, EMPTY_FC))
        }
        // POI layers go below the vehicle puck layer when it is already present.
        addPoiLayer(
            style = style,
            beforeLayerId = "hitchnav-vehicle-puck-lyr",
            layer = SymbolLayer(LYR_HIGHLIGHT, SRC_HIGHLIGHT).withProperties(
                PropertyFactory.iconImage("pin_highlight_ring"),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconAnchor(Property.ICON_ANCHOR_CENTER),
            ),
        )
        for (kind in MapLayerKind.entries) {
            val sid = sourceId(kind)
            val lid = layerId(kind)
            if (style.getSource(sid) == null) {
                style.addSource(GeoJsonSource(sid, EMPTY_FC))
            }
            // Sets only the starting visibility; syncPoiLayers overrides it from enabledLayers on
            // every sync.
            val vis =
                if (kind.defaultEnabled) {
                    Property.VISIBLE
                } else {
                    Property.NONE
                }
            addPoiLayer(
                style = style,
                beforeLayerId = "hitchnav-vehicle-puck-lyr",
                layer = SymbolLayer(lid, sid).withProperties(
                    PropertyFactory.iconImage(get("iconAsset")),
                    PropertyFactory.iconSize(
                        interpolate(
                            linear(),
                            zoom(),
                            stop(6, 0.58f),
                            stop(10, 0.85f),
                            stop(13, 1.22f),
                            stop(15, 1.38f),
                        ),
                    ),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                    PropertyFactory.visibility(vis),
                ),
            )
        }
    }

    private fun addPoiLayer(
        style: Style,
        beforeLayerId: String,
        layer: SymbolLayer,
    ) {
        // An existing layer id returns early, so a second layer with the same id is never added.
        if (style.getLayer(layer.id) != null) return
        if (style.getLayer(beforeLayerId) != null) {
            style.addLayerBelow(layer, beforeLayerId)
        } else {
            style.addLayer(layer)
        }
    }

    /** Builds the GeoJSON off the main thread, then applies it to the loaded style on the main thread. */
    suspend fun syncPoiLayers(
        context: Context,
        map: MapLibreMap?,
        poisByLayer: Map<MapLayerKind, List<MapPoiItem>>,
        enabledLayers: Set<MapLayerKind>,
        highlightedIds: Set<String>,
        zoom: Double = 13.0,
    ) {
        // The JSON is built on the Default dispatcher, giving per-kind GeoJSON, the highlight
        // GeoJSON and the fuel markers whose sprites must be registered.
        val prepared =
            withContext(Dispatchers.Default) {
                val geoJsonByLayer = LinkedHashMap<MapLayerKind, String>(MapLayerKind.entries.size)
                val highlighted = ArrayList<MapPoiItem>()
                var fuelMarkers = emptyList<ClusteredFuelMarker>()
                for (kind in MapLayerKind.entries) {
                    // A disabled kind gets an empty list, so its source is cleared and none of its
                    // items can be highlighted.
                    val items = if (kind in enabledLayers) poisByLayer[kind].orEmpty() else emptyList()
                    if (kind == MapLayerKind.FUEL) {
                        // Fuel stations are clustered by zoom, which defaults to 13.0. Their
                        // features use each marker's imageKey as the icon.
                        fuelMarkers = FuelMarkerClusterer.clusterFuelStations(items, zoom)
                        geoJsonByLayer[kind] = buildFuelFeatureCollection(fuelMarkers)
                    } else {
                        geoJsonByLayer[kind] = buildFeatureCollection(items)
                    }
                    // Matching items are collected from every enabled kind. An id that appears in
                    // two kinds is added twice.
                    if (highlightedIds.isNotEmpty()) {
                        for (item in items) {
                            if (item.id in highlightedIds) {
                                highlighted.add(item)
                            }
                        }
                    }
                }
                // The highlight collection uses the normal pin builder, but its layer shows a
                // fixed ring icon whatever the "iconAsset" value is.
                Triple(geoJsonByLayer, buildFeatureCollection(highlighted), fuelMarkers)
            }
        withContext(Dispatchers.Main.immediate) {
            // With no map or a style that is still loading, the prepared data is dropped, and a
            // later call must apply it.
            val style = map?.style ?: return@withContext
            if (!style.isFullyLoaded) return@withContext
            val (geoJsonByLayer, highlightGeoJson, fuelMarkers) = prepared
            // Sprite images are registered before any GeoJSON is set, so the icon names the fuel
            // features reference already exist in the style.
            for (marker in fuelMarkers) {
                FuelMarkerSpriteRenderer.ensureFuelMarkerImage(context, style, marker)
            }
            for (kind in MapLayerKind.entries) {
                val vis =
                    if (kind in enabledLayers) {
                        Property.VISIBLE
                    } else {
                        Property.NONE
                    }
                style.getLayer(layerId(kind))?.setProperties(PropertyFactory.visibility(vis))
                // A source that initializePoiLayers never created is skipped, but its layer's
                // visibility, if the layer exists, is still updated.
                val source = style.getSourceAs<GeoJsonSource>(sourceId(kind)) ?: continue
                source.setGeoJson(geoJsonByLayer[kind] ?: EMPTY_FC)
            }
            style.getSourceAs<GeoJsonSource>(SRC_HIGHLIGHT)?.setGeoJson(highlightGeoJson)
        }
    }

    /**
     * Returns the POI rendered in an 18dp box around [tapLatLng] on any POI layer, or null when
     * nothing is hit or the hit feature matches no item in [poisByLayer].
     */
    fun queryTappedPoi(
        map: MapLibreMap,
        tapLatLng: LatLng,
        poisByLayer: Map<MapLayerKind, List<MapPoiItem>>,
        density: Float,
    ): MapPoiItem? {
        val center = map.projection.toScreenLocation(tapLatLng)
        // The hit box extends 18dp on each side of the tap. At density 2.75, r = 49.5px, giving a
        // 99px square.
        val r = 18f * density
        val box = RectF(center.x - r, center.y - r, center.x + r, center.y + r)
        val ids = MapLayerKind.entries.map(::layerId).toTypedArray()
        // Only the pin layers are queried, never the highlight ring, and only the first feature
        // MapLibre returns is used.
        val feature = map.queryRenderedFeatures(box, *ids).firstOrNull() ?: return null
        val id = feature.getStringProperty("id") ?: return null
        val hitLayerId = feature.getStringProperty("layer")
        // The "layer" property holds the enum name written by the builders. For a fuel cluster,
        // the feature id is the representative's, so the tap resolves to that station.
        val hitKind = MapLayerKind.entries.firstOrNull { it.name == hitLayerId }
        if (hitKind != null) {
            return poisByLayer[hitKind].orEmpty().firstOrNull { it.id == id }
        }
        // Missing or unknown "layer" property: search every layer.
        return poisByLayer.values.flatten().firstOrNull { it.id == id }
    }

    internal fun buildFuelFeatureCollection(markers: List<ClusteredFuelMarker>): String {
        if (markers.isEmpty()) return EMPTY_FC
        val features = JSONArray()
        for (marker in markers) {
            val representative = marker.representative
            // Entries with NaN or infinite coordinates are skipped, because org.json put rejects
            // non-finite doubles. If every entry is skipped, the result has an empty features
            // array.
            if (!representative.latitude.isFinite() || !representative.longitude.isFinite()) continue
            features.put(
                JSONObject()
                    .put("type", "Feature")
                    .put(
                        "geometry",
                        JSONObject()
                            .put("type", "Point")
                            .put(
                                "coordinates",
                                JSONArray().put(representative.longitude).put(representative.latitude),
                            ),
                    ).put(
                        "properties",
                        JSONObject()
                            .put("id", representative.id)
                            .put("layer", representative.layer.name)
                            .put("title", representative.title)
                            .put("iconAsset", marker.imageKey),
                    ),
            )
        }
        // Coordinates were written in GeoJSON order, longitude first, then latitude.
        return JSONObject()
            .put("type", "FeatureCollection")
            .put("features", features)
            .toString()
    }

    internal fun buildFeatureCollection(items: List<MapPoiItem>): String {
        if (items.isEmpty()) return EMPTY_FC
        val features = JSONArray()
        for (item in items) {
            if (!item.latitude.isFinite() || !item.longitude.isFinite()) continue
            features.put(
                JSONObject()
                    .put("type", "Feature")
                    .put(
                        "geometry",
                        JSONObject()
                            .put("type", "Point")
                            .put("coordinates", JSONArray().put(item.longitude).put(item.latitude)),
                    ).put(
                        "properties",
                        JSONObject()
                            .put("id", item.id)
                            .put("layer", item.layer.name)
                            .put("title", item.title)
                            .put("iconAsset", resolveIconAsset(item)),
                    ),
            )
        }
        return JSONObject()
            .put("type", "FeatureCollection")
            .put("features", features)
            .toString()
    }

    /**
     * Unknown or null subtypes fall back to each kind's default, so CAMPS with "x" gives
     * "pin_rv_camp". The when expression is exhaustive, so a new MapLayerKind needs a branch here
     * before it compiles.
     */
    private fun resolveIconAsset(item: MapPoiItem): String =
        when (item.layer) {
            MapLayerKind.FUEL -> "pin_fuel"
            MapLayerKind.SUPPLIES ->
                if (item.subtype == "hardware") "pin_supplies_hw" else "pin_supplies_super"
            MapLayerKind.CAMPS ->
                when (item.subtype) {
                    "pull_through" -> "pin_rv_pull_through"
                    "day_rest" -> "pin_rv_day_rest"
                    else -> "pin_rv_camp"
                }
            MapLayerKind.DUMP_WATER ->
                when (item.subtype) {
                    "both" -> "pin_dump_water_both"
                    "dump" -> "pin_dump_point"
                    else -> "pin_water_point"
                }
            MapLayerKind.EV_CHARGERS -> "pin_ev"
            // A hazard's icon key and any fallback for an unknown code come from
            // HazardPinCategory.fromCode.
            MapLayerKind.HAZARDS -> HazardPinCategory.fromCode(item.subtype).iconKey
        }
}
