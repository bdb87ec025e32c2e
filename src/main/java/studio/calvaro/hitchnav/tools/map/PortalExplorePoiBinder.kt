/*
 * Turns per-layer POI lists into GeoJSON and keeps one MapLibre source and one symbol layer for
 * each PortalExploreLayer entry, and draws the round badge bitmaps those layers use as icons.
 * initializePortalLayers registers the badge images and adds any missing source or layer, hidden
 * at first. syncPortalLayers builds the JSON off the main thread, then pushes it and sets
 * visibility on the main thread. clearAllPortalLayers hides and empties every layer.
 * queryTappedPortalPoi maps a tap back to a POI through the id and portalLayer properties that
 * buildFeatureCollection writes, and the iconAsset property must match the image names registered
 * under each layer's iconKey.
 */
package studio.calvaro.hitchnav.tools.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import java.util.concurrent.ConcurrentHashMap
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
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource

/**
 * Binds [PortalExplorePoi] lists into MapLibre GeoJSON sources and symbol layers.
 */
object PortalExplorePoiBinder {

    /**
     * Used as the first data of every source and as the payload for disabled or empty layers, so
     * the sources always exist but draw nothing.
     */
    private const val EMPTY_FC = """{"type":"FeatureCollection","features":[]}"""

    /**
     * Keyed by layer and clamped size, and nothing in this object removes entries, so it holds at
     * most one bitmap per layer for each size from 36 to 128.
     */
    private val uiBadgeCache = ConcurrentHashMap<Pair<PortalExploreLayer, Int>, Bitmap>()

    /**
     * Sync, clear and tap lookup all rebuild ids through these two functions, so they must stay
     * derived from layer.id alone.
     */
    fun sourceId(layer: PortalExploreLayer): String = "hitchnav-portal-src-${layer.id}"
    fun layerId(layer: PortalExploreLayer): String = "hitchnav-portal-lyr-${layer.id}"

    /**
     * Adds only what is missing, so repeated calls keep existing sources, layers and images, and
     * their data, unchanged.
     */
    fun initializePortalLayers(
        context: Context,
        style: Style,
    ) {
        // Pixels per dp, used to size the badge images registered with the style.
        val density = context.resources.displayMetrics.density
        registerPortalBadgeImages(style, density)
        for (layer in PortalExploreLayer.entries) {
            val sid = sourceId(layer)
            val lid = layerId(layer)
            // A source that already exists keeps whatever GeoJSON was last pushed into it.
            if (style.getSource(sid) == null) {
                style.addSource(GeoJsonSource(sid, EMPTY_FC))
            }
            if (style.getLayer(lid) == null) {
                // iconImage reads each feature's iconAsset property, which equals the image name
                // registered for its layer; icon size scales linearly between stops, so at zoom 7
                // it is halfway from 0.65 to 0.88, about 0.77. Overlap and ignored placement keep
                // every POI drawn in crowded areas, and the layer starts hidden until sync sets
                // its visibility.
                val symbolLayer = SymbolLayer(lid, sid).withProperties(
                    PropertyFactory.iconImage(get("iconAsset")),
                    PropertyFactory.iconSize(
                        interpolate(
                            linear(), zoom(),
                            stop(5, 0.65f),
                            stop(9, 0.88f),
                            stop(12, 1.05f),
                            stop(15, 1.18f),
                        ),
                    ),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.iconAnchor("center"),
                    PropertyFactory.visibility("none"),
                )
                // With the vehicle puck layer present, POIs go beneath it so the puck stays on
                // top; otherwise the layer goes on top of the style.
                when {
                    style.getLayer("hitchnav-vehicle-puck-lyr") != null ->
                        style.addLayerBelow(symbolLayer, "hitchnav-vehicle-puck-lyr")
                    else -> style.addLayer(symbolLayer)
                }
            }
        }
    }

    /**
     * Can be called while the style is still loading; the main-thread step then drops the update,
     * so a later call is needed to show the data.
     */
    suspend fun syncPortalLayers(
        context: Context,
        map: MapLibreMap?,
        poisByLayer: Map<PortalExploreLayer, List<PortalExplorePoi>>,
        enabledLayers: Set<PortalExploreLayer>,
    ) {
        // JSON for every entry is built on the Default dispatcher so large POI lists do not block
        // the UI thread.
        val payloads = withContext(Dispatchers.Default) {
            LinkedHashMap<PortalExploreLayer, String>(PortalExploreLayer.entries.size).apply {
                for (layer in PortalExploreLayer.entries) {
                    val items =
                        when {
                            // A disabled layer gets an empty collection even when POIs exist for
                            // it, so its source is emptied as well as hidden.
                            layer !in enabledLayers -> emptyList()
                            else -> poisByLayer[layer] ?: emptyList()
                        }
                    put(layer, buildFeatureCollection(items))
                }
            }
        }
        // Style and source calls happen on the main dispatcher; immediate runs in place when the
        // caller is already on the main thread.
        withContext(Dispatchers.Main.immediate) {
            // A missing map or style, or a style not fully loaded, ends the update and the built
            // payloads are discarded.
            val safeMap = map ?: return@withContext
            val style = safeMap.style ?: return@withContext
            if (!style.isFullyLoaded) return@withContext
            // Adds the sources and layers again if the style was replaced since they were first
            // created.
            initializePortalLayers(context, style)
            for (layer in PortalExploreLayer.entries) {
                val visibility = if (layer in enabledLayers) "visible" else "none"
                (style.getSourceAs(sourceId(layer)) as? GeoJsonSource)
                    ?.setGeoJson(payloads[layer] ?: EMPTY_FC)
                // Visibility is set after the data so an enabled layer shows its new features.
                style.getLayer(layerId(layer))
                    ?.setProperties(PropertyFactory.visibility(visibility))
            }
        }
    }

    /**
     * Hides each layer and then empties its source; a null map, a missing style or a style not
     * fully loaded leaves everything unchanged.
     */
    fun clearAllPortalLayers(map: MapLibreMap?) {
        val safeMap = map ?: return
        val style = safeMap.style ?: return
        if (!style.isFullyLoaded) return
        for (layer in PortalExploreLayer.entries) {
            style.getLayer(layerId(layer))?.setProperties(PropertyFactory.visibility("none"))
            (style.getSourceAs(sourceId(layer)) as? GeoJsonSource)?.setGeoJson(EMPTY_FC)
        }
    }

    fun queryTappedPortalPoi(
        map: MapLibreMap,
        tapLatLng: LatLng,
        poisByLayer: Map<PortalExploreLayer, List<PortalExplorePoi>>,
        density: Float,
    ): PortalExplorePoi? {
        // No POIs loaded → skip render-feature queries.
        if (poisByLayer.isEmpty()) return null

        // The tap is turned into screen pixels and given a square of 18 dp on each side; at
        // density 2 that is 36 px, a 72 px box.
        val screen = map.projection.toScreenLocation(tapLatLng)
        val hit = 18f * density
        val box = RectF(
            screen.x - hit,
            screen.y - hit,
            screen.x + hit,
            screen.y + hit,
        )
        // Only the portal symbol layers are queried, and hidden layers render nothing, so disabled
        // layers never match.
        val hits = map.queryRenderedFeatures(
            box,
            *PortalExploreLayer.entries.map { layerId(it) }.toTypedArray(),
        )
        // The first rendered feature is taken as returned; no distance check picks the one nearest
        // the tap.
        val feature = hits.firstOrNull() ?: return null
        val poiId = feature.getStringProperty("id") ?: return null
        val layerId = feature.getStringProperty("portalLayer")
        // When the feature's portalLayer resolves to a layer, only that list is searched;
        // otherwise every list is scanned and the first POI with the id wins.
        val layer = PortalExploreLayer.fromId(layerId)
        if (layer != null) return poisByLayer[layer].orEmpty().firstOrNull { it.id == poiId }
        return poisByLayer.values.asSequence().flatten().firstOrNull { it.id == poiId }
    }

    /** Serialises POIs with finite coordinates into a GeoJSON FeatureCollection string. */
    fun buildFeatureCollection(items: List<PortalExplorePoi>): String {
        // Returns the shared empty constant rather than building a new JSON object.
        if (items.isEmpty()) return EMPTY_FC
        val features = JSONArray()
        for (poi in items) {
            // Non-finite coordinates are skipped, because org.json refuses NaN and infinite
            // numbers; if every POI is skipped the result has an empty features array.
            if (!poi.latitude.isFinite() || !poi.longitude.isFinite()) continue
            features.put(
                JSONObject().apply {
                    put("type", "Feature")
                    put(
                        "geometry",
                        JSONObject().apply {
                            put("type", "Point")
                            put(
                                "coordinates",
                                JSONArray().apply {
                                    // GeoJSON positions are longitude first, then latitude.
                                    put(poi.longitude)
                                    put(poi.latitude)
                                },
                            )
                        },
                    )
                    put(
                        "properties",
                        JSONObject().apply {
                            // id and portalLayer are read back by queryTappedPortalPoi, and
                            // iconAsset selects the registered badge image through the layer's
                            // iconImage expression.
                            put("id", poi.id)
                            put("portalLayer", poi.layer.id)
                            put("title", poi.name)
                            put("iconAsset", poi.layer.iconKey)
                        },
                    )
                },
            )
        }
        return JSONObject().apply {
            put("type", "FeatureCollection")
            put("features", features)
        }.toString()
    }

    private fun registerPortalBadgeImages(
        style: Style,
        density: Float,
    ) {
        // 28 dp clamped to 52..96 px: density 1 gives 28, raised to 52; density 3 gives 84;
        // density 4 gives 112, cut to 96.
        val sizePx = (28f * density).toInt().coerceIn(52, 96)
        for (layer in PortalExploreLayer.entries) {
            // An image already in the style is kept, so the size first registered stays for the
            // life of that style.
            if (style.getImage(layer.iconKey) != null) continue
            val bitmap = createPortalBadgeBitmap(layer, sizePx)
            style.addImage(layer.iconKey, bitmap)
        }
    }

    /** Same artwork as map symbols, cached per layer + clamped size. */
    fun getOrCreateUiBadgeBitmap(
        layer: PortalExploreLayer,
        sizePx: Int,
    ): Bitmap {
        // Sizes are clamped before building the key, so requests for 20 and 36 share one cached
        // bitmap.
        val s = sizePx.coerceIn(36, 128)
        val key = layer to s
        return uiBadgeCache.getOrPut(key) {
            createPortalBadgeBitmap(layer, s)
        }
    }

    /**
     * Draws on a 26-unit square grid scaled to sizePx, so the artwork is the same at any size; for
     * 52 px one unit is 2 px.
     */
    fun createPortalBadgeBitmap(
        layer: PortalExploreLayer,
        sizePx: Int,
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val unit = sizePx / 26f
        // Saved here and restored after drawing, so the scale and the later translate apply only
        // to this badge.
        canvas.save()
        canvas.scale(unit, unit)
        val fill =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = layer.badgeColorArgb
                style = Paint.Style.FILL
            }
        val stroke =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                style = Paint.Style.STROKE
                strokeWidth = 2f
            }
        // Radius 11.5 at centre 13 plus half of the 2-unit stroke reaches 12.5, leaving half a
        // unit of margin inside the 26-unit bitmap.
        canvas.drawCircle(13f, 13f, 11.5f, fill)
        canvas.drawCircle(13f, 13f, 11.5f, stroke)
        // Map the 24-unit glyph grid into the badge interior.
        canvas.translate(4.5f, 4.5f)
        // 24 units times 0.708 is about 17, so the glyph spans roughly 4.5 to 21.5 and sits
        // centred on 13.
        canvas.scale(0.708f, 0.708f)
        val icon =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                style = Paint.Style.FILL
            }
        val iconStroke =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                style = Paint.Style.STROKE
                strokeWidth = 1.5f
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
        // The when covers every entry, so a new layer needs its own glyph branch here before this
        // compiles.
        when (layer) {
            PortalExploreLayer.MUSEUMS -> {
                // Classical museum — pediment + columns + plinth.
                val museum = Path().apply {
                    moveTo(12f, 4.2f)
                    lineTo(4.5f, 8.2f)
                    lineTo(4.5f, 9.8f)
                    lineTo(19.5f, 9.8f)
                    lineTo(19.5f, 8.2f)
                    close()
                    addRect(6.2f, 11f, 8.4f, 16.5f, Path.Direction.CW)
                    addRect(10.9f, 11f, 13.1f, 16.5f, Path.Direction.CW)
                    addRect(15.6f, 11f, 17.8f, 16.5f, Path.Direction.CW)
                    addRect(4.5f, 17.6f, 19.5f, 19.6f, Path.Direction.CW)
                }
                canvas.drawPath(museum, icon)
            }
            PortalExploreLayer.WINERIES -> {
                // Wine bottle — neck, shoulders and rounded base.
                val glass = Path().apply {
                    moveTo(10.4f, 4f)
                    lineTo(13.6f, 4f)
                    lineTo(13.6f, 6.8f)
                    lineTo(15.2f, 9.4f)
                    lineTo(15.2f, 19.4f)
                    cubicTo(15.2f, 19.8f, 14.9f, 20.1f, 14.5f, 20.1f)
                    lineTo(9.5f, 20.1f)
                    cubicTo(9.1f, 20.1f, 8.8f, 19.8f, 8.8f, 19.4f)
                    lineTo(8.8f, 9.4f)
                    lineTo(10.4f, 6.8f)
                    close()
                }
                canvas.drawPath(glass, icon)
            }
            PortalExploreLayer.LOOKOUTS -> {
                // Binoculars — twin lenses + bridge.
                val bino = Path().apply {
                    moveTo(7.2f, 6.5f)
                    lineTo(10.2f, 6.5f)
                    lineTo(11f, 11f)
                    lineTo(13f, 11f)
                    lineTo(13.8f, 6.5f)
                    lineTo(16.8f, 6.5f)
                    lineTo(18.8f, 14.5f)
                    cubicTo(19f, 16.4f, 17.6f, 18f, 15.7f, 18f)
                    cubicTo(14.1f, 18f, 12.8f, 16.8f, 12.6f, 15.2f)
                    lineTo(11.4f, 15.2f)
                    cubicTo(11.2f, 16.8f, 9.9f, 18f, 8.3f, 18f)
                    cubicTo(6.4f, 18f, 5f, 16.4f, 5.2f, 14.5f)
                    close()
                }
                canvas.drawPath(bino, icon)
            }
            PortalExploreLayer.BAKERIES -> {
                // Loaf — domed body + score marks in the badge colour.
                val loaf = Path().apply {
                    moveTo(5f, 13.8f)
                    cubicTo(5f, 10.2f, 8.1f, 7.4f, 12f, 7.4f)
                    cubicTo(15.9f, 7.4f, 19f, 10.2f, 19f, 13.8f)
                    cubicTo(19f, 15.5f, 17.7f, 16.8f, 16f, 16.8f)
                    lineTo(8f, 16.8f)
                    cubicTo(6.3f, 16.8f, 5f, 15.5f, 5f, 13.8f)
                    close()
                }
                canvas.drawPath(loaf, icon)
                // Drawn in the badge colour over the white loaf, so the score marks read as cuts
                // in the bread.
                val score = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = layer.badgeColorArgb
                    style = Paint.Style.STROKE
                    strokeWidth = 1.4f
                    strokeCap = Paint.Cap.ROUND
                }
                canvas.drawLine(9.6f, 8.8f, 10.6f, 12f, score)
                canvas.drawLine(14.4f, 8.8f, 13.4f, 12f, score)
            }
            PortalExploreLayer.PUBS -> {
                // Beer — mug with foam + handle.
                val mug = Path().apply {
                    // The foam is a separate rectangle above the body, leaving a thin gap between
                    // them.
                    addRect(5.4f, 4.8f, 15.6f, 6.2f, Path.Direction.CW)
                    moveTo(6.2f, 6.5f)
                    lineTo(14.8f, 6.5f)
                    lineTo(14.8f, 17.8f)
                    cubicTo(14.8f, 18.6f, 14.2f, 19.2f, 13.4f, 19.2f)
                    lineTo(7.6f, 19.2f)
                    cubicTo(6.8f, 19.2f, 6.2f, 18.6f, 6.2f, 17.8f)
                    close()
                }
                canvas.drawPath(mug, icon)
                // The handle is an open path, so it is stroked with iconStroke rather than filled.
                val handle = Path().apply {
                    moveTo(14.8f, 9.5f)
                    lineTo(17.1f, 9.5f)
                    cubicTo(18f, 9.5f, 18.5f, 10.1f, 18.5f, 10.9f)
                    lineTo(18.5f, 13.3f)
                    cubicTo(18.5f, 14.1f, 18f, 14.7f, 17.1f, 14.7f)
                    lineTo(14.8f, 14.7f)
                }
                canvas.drawPath(handle, iconStroke)
            }
            PortalExploreLayer.PUB_STAYS -> {
                // Bed + sleeper's head.
                val bed = Path().apply {
                    moveTo(4.8f, 8f)
                    lineTo(6.8f, 8f)
                    lineTo(6.8f, 13f)
                    lineTo(17.5f, 13f)
                    cubicTo(18.6f, 13f, 19.5f, 13.9f, 19.5f, 15f)
                    lineTo(19.5f, 18.2f)
                    lineTo(17.5f, 18.2f)
                    lineTo(17.5f, 16.4f)
                    lineTo(6.8f, 16.4f)
                    lineTo(6.8f, 18.2f)
                    lineTo(4.8f, 18.2f)
                    close()
                }
                canvas.drawPath(bed, icon)
                // The head is a filled circle above the bed's raised end.
                canvas.drawCircle(9.8f, 9.4f, 1.8f, icon)
            }
        }
        // Undoes the scale and translate before the bitmap is returned.
        canvas.restore()
        return bitmap
    }
}
