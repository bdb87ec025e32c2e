/*
 * Builds MapLibre style content for a storm radar map: storm-motion arrows drawn from four GeoJSON
 * strings, a dashed ring and a dot around a camp point, and a satellite raster layer. Every add
 * step first checks for its source, layer or image id, so calling again on the same Style never
 * adds anything twice. Arrow sources get new data on every call, but layer properties are fixed
 * when each layer is first created. The arrow layers form a chain in which each layer is placed
 * relative to the one created before it. updateCampRingGeoJson only has an effect after
 * addCampRingAndDot has created the ring source.
 */
package studio.calvaro.hitchnav.tools.weather

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression.get
import org.maplibre.android.style.expressions.Expression.literal
import org.maplibre.android.style.expressions.Expression.match
import org.maplibre.android.style.expressions.Expression.stop
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.android.style.sources.TileSet
import studio.calvaro.hitchnav.tools.map.WeatherOverlayGeoJsonBuilder

/**
 * Work runs in the order images, then sources, then layers, so the layers refer to ids that
 * already exist. On later calls only the GeoJSON data changes; the layers and images stay as they
 * are.
 */
internal fun bindStormMotionArrows(
    style: Style,
    motion: StormMotionGeoJson,
    firstTownSymbolLayerId: String?,
) {
    // An image that is already registered under one of these ids is kept and not redrawn, so a
    // changed bitmap only reaches a style that does not yet hold that id.
    val moderateTipImageId = "hitchnav-storm-arrow-tip-mod-v2"
    val severeTipImageId = "hitchnav-storm-arrow-tip-sev-v2"
    if (style.getImage(moderateTipImageId) == null) {
        style.addImage(moderateTipImageId, createNavigationDartBitmap(severe = false))
    }
    if (style.getImage(severeTipImageId) == null) {
        style.addImage(severeTipImageId, createNavigationDartBitmap(severe = true))
    }

    bindStormMotionArrowsUpsertSource(style, "hitchnav-storm-arrow-cones-src", motion.conesGeoJson)
    bindStormMotionArrowsUpsertSource(style, "hitchnav-storm-arrow-origins-src", motion.originsGeoJson)
    bindStormMotionArrowsUpsertSource(style, "hitchnav-storm-arrow-shafts-src", motion.shaftsGeoJson)
    bindStormMotionArrowsUpsertSource(style, "hitchnav-storm-arrow-tips-src", motion.tipsGeoJson)

    if (style.getLayer("hitchnav-storm-arrow-cone-fill-lyr") == null) {
        // Each match gives the stop value to features whose "severity" property equals "severe".
        // Any other value, or a missing property, gets the literal default; for example "moderate"
        // gets the default colour at opacity 0.13.
        val fill: Layer = FillLayer("hitchnav-storm-arrow-cone-fill-lyr", "hitchnav-storm-arrow-cones-src").withProperties(
            PropertyFactory.fillColor(
                match(
                    get("severity"),
                    literal("#1B2430"),
                    stop("severe", "#D91E18"),
                )
            ),
            PropertyFactory.fillOpacity(
                match(
                    get("severity"),
                    literal(0.13f),
                    stop("severe", 0.16f),
                )
            ),
        )
        // The cone fill is the bottom of the arrow chain. Placing it below the first town symbol
        // layer keeps town labels drawn over the cones; with no such layer it goes on top of the
        // style.
        if (firstTownSymbolLayerId != null) {
            style.addLayerBelow(fill, firstTownSymbolLayerId)
        } else {
            style.addLayer(fill)
        }
    }

    if (style.getLayer("hitchnav-storm-arrow-cone-edge-lyr") == null) {
        val edge: Layer = LineLayer("hitchnav-storm-arrow-cone-edge-lyr", "hitchnav-storm-arrow-cones-src").withProperties(
            PropertyFactory.lineColor(
                match(
                    get("severity"),
                    literal("#1B2430"),
                    stop("severe", "#D91E18"),
                )
            ),
            PropertyFactory.lineWidth(1.0f),
            PropertyFactory.lineOpacity(0.3f),
        )
        // Every later arrow layer is anchored on the id created just before it, giving the order
        // from bottom to top: fill, edge, halo, shaft, origin, tip.
        style.addLayerAbove(edge, "hitchnav-storm-arrow-cone-fill-lyr")
    }

    if (style.getLayer("hitchnav-storm-arrow-halo-lyr") == null) {
        // The halo reads the same shaft lines as the shaft layer. At 6.5 wide under the 3.5 shaft,
        // it leaves a white border of (6.5 − 3.5) / 2 = 1.5 on each side.
        val halo: Layer = LineLayer("hitchnav-storm-arrow-halo-lyr", "hitchnav-storm-arrow-shafts-src").withProperties(
            PropertyFactory.lineColor("#FFFFFF"),
            PropertyFactory.lineWidth(6.5f),
            PropertyFactory.lineOpacity(0.95f),
            PropertyFactory.lineCap("round"),
        )
        style.addLayerAbove(halo, "hitchnav-storm-arrow-cone-edge-lyr")
    }

    if (style.getLayer("hitchnav-storm-arrow-shaft-lyr") == null) {
        val shaft: Layer = LineLayer("hitchnav-storm-arrow-shaft-lyr", "hitchnav-storm-arrow-shafts-src").withProperties(
            PropertyFactory.lineColor(
                match(
                    get("severity"),
                    literal("#1B2430"),
                    stop("severe", "#B71C1C"),
                )
            ),
            PropertyFactory.lineWidth(3.5f),
            PropertyFactory.lineOpacity(0.98f),
            PropertyFactory.lineCap("round"),
        )
        style.addLayerAbove(shaft, "hitchnav-storm-arrow-halo-lyr")
    }

    if (style.getLayer("hitchnav-storm-arrow-origin-lyr") == null) {
        val origin: Layer = CircleLayer("hitchnav-storm-arrow-origin-lyr", "hitchnav-storm-arrow-origins-src").withProperties(
            PropertyFactory.circleRadius(4.0f),
            PropertyFactory.circleColor("#1B2430"),
            PropertyFactory.circleStrokeWidth(2.0f),
            PropertyFactory.circleStrokeColor("#FFFFFF"),
        )
        style.addLayerAbove(origin, "hitchnav-storm-arrow-shaft-lyr")
    }

    if (style.getLayer("hitchnav-storm-arrow-tip-lyr") == null) {
        // Each tip is rotated by its own bearing_deg. Map alignment measures that rotation from
        // map north, and the sprite's apex points up, so a bearing of 90 points the dart east.
        // Overlap and ignore-placement keep every tip visible without hiding other symbols.
        val tip: Layer = SymbolLayer("hitchnav-storm-arrow-tip-lyr", "hitchnav-storm-arrow-tips-src").withProperties(
            PropertyFactory.iconImage(
                match(
                    get("severity"),
                    literal(moderateTipImageId),
                    stop("severe", severeTipImageId),
                )
            ),
            PropertyFactory.iconRotate(get("bearing_deg")),
            PropertyFactory.iconRotationAlignment("map"),
            PropertyFactory.iconAllowOverlap(true),
            PropertyFactory.iconIgnorePlacement(true),
            // Sprite is 96×96; scaled down to sit alongside the shafts.
            PropertyFactory.iconSize(0.46f),
        )
        style.addLayerAbove(tip, "hitchnav-storm-arrow-origin-lyr")
    }
}

/**
 * Adds the source the first time its id is seen; after that it replaces the existing source's
 * data, so the layers bound to it redraw without being recreated.
 */
private fun bindStormMotionArrowsUpsertSource(
    style: Style,
    sourceId: String,
    geoJson: String,
) {
    val existing = style.getSourceAs<GeoJsonSource>(sourceId)
    if (existing == null) {
        style.addSource(GeoJsonSource(sourceId, geoJson))
    } else {
        existing.setGeoJson(geoJson)
    }
}

/**
 * Draws a navigation-dart shaped arrowhead:
 * a triangle whose apex is at the top (the tip), with a notch cut inward at the bottom-centre.
 *
 * Canvas is 96×96.
 */
private fun createNavigationDartBitmap(severe: Boolean): Bitmap {
    val size = 96
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val cx = size / 2f
    // Dart shape: tip, right barb, bottom-centre notch, left barb, then close.
    val path = Path().apply {
        // The points are tip (48, 8), barbs (80, 82) and (16, 82), and notch (48, 64), which makes
        // the notch 18 pixels deep between the barb ends.
        moveTo(cx, 8f)           // tip at top
        lineTo(size - 16f, 82f)  // right barb
        lineTo(cx, 64f)          // bottom-centre inward notch
        lineTo(16f, 82f)         // left barb
        close()
    }
    // White stroke (halo) for contrast, then the fill.
    val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // The 14-wide stroke is centred on the path, so it reaches 7 pixels outside the shape.
        // With the tip at y = 8 and the barbs at y = 82 and x = 16 to 80, the halo still fits
        // inside 96 × 96.
        strokeWidth = 14f
        color = Color.WHITE
        strokeJoin = Paint.Join.ROUND
    }
    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = if (severe) 0xFFE63918.toInt() else 0xFF1B2430.toInt()
    }
    val darkStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 6f
        color = 0xFF1B2430.toInt()
        strokeJoin = Paint.Join.ROUND
    }
    // Each draw covers the inner half of the stroke before it. The white halo therefore shows 7
    // pixels outside the edge, and on the severe dart the 6-wide dark stroke takes the first 3 of
    // those pixels.
    canvas.drawPath(path, stroke)
    if (severe) {
        // Severe fill is red — dark rim for visual separation.
        canvas.drawPath(path, darkStroke)
        val redFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = 0xFFE63918.toInt()
        }
        canvas.drawPath(path, redFill)
    } else {
        canvas.drawPath(path, fill)
    }
    return bitmap
}

/**
 * Turns the circle points into a single LineString feature. Each coordinate is written longitude
 * first, as GeoJSON requires.
 */
private fun buildCampRingGeoJson(lat: Double, lon: Double, radiusKm: Double): String {
    val ringCoords = WeatherOverlayGeoJsonBuilder.circlePolygon(lat, lon, radiusKm, steps = 64)
    val coordsArray = JSONArray()
    ringCoords.forEach { point ->
        coordsArray.put(JSONArray().put(point.lon).put(point.lat))
    }
    // Append the end point of the ring once more.
    coordsArray.put(JSONArray().put(ringCoords.last().lon).put(ringCoords.last().lat))
    return JSONObject()
        .put("type", "FeatureCollection")
        .put(
            "features",
            JSONArray().put(
                JSONObject()
                    .put("type", "Feature")
                    .put("geometry", JSONObject().put("type", "LineString").put("coordinates", coordsArray))
                    .put("properties", JSONObject()),
            ),
        ).toString()
}

/** Refresh the camp ring source in place, if it has been added. */
internal fun updateCampRingGeoJson(style: Style, lat: Double, lon: Double, radiusKm: Double) {
    // The new centre and radius replace the whole ring geometry; the ring layer's paint settings
    // are left unchanged.
    val json = buildCampRingGeoJson(lat, lon, radiusKm)
    val source = style.getSourceAs<GeoJsonSource>("hitchnav-standalone-camp-ring-src")
    source?.setGeoJson(json)
}

/**
 * Adds the EOX Sentinel-2 cloudless satellite raster.
 *
 * The layer goes below the anchor layer found by [StormRadarMapHelpers.findSatelliteAnchorLayerId],
 * or on top of the style when there is none.
 */
private fun addHybridSatelliteLayer(style: Style, visible: Boolean) {
    // The source and the layer are each created only once. The visible flag is applied only when
    // the layer is created, so later calls with a different value do not change an existing layer.
    if (style.getSource("storm-satellite-source") == null) {
        style.addSource(
            RasterSource(
                "storm-satellite-source",
                TileSet(
                    "2.2.0",
                    "https://tiles.maps.eox.at/wmts/1.0.0/s2cloudless_3857/default/g/{z}/{y}/{x}.jpg",
                ).apply { minZoom = 0f; maxZoom = 14f },
                256,
            ),
        )
    }
    if (style.getLayer("storm-satellite-layer") == null) {
        val rasterLayer = RasterLayer("storm-satellite-layer", "storm-satellite-source").withProperties(
            PropertyFactory.rasterBrightnessMax(0.86f),
            PropertyFactory.rasterSaturation(-0.1f),
            PropertyFactory.visibility(if (visible) "visible" else "none"),
        )
        // Each style layer is reduced to a pair of its id and a type name. Circle layers and any
        // unlisted types become "other", and the helper picks the anchor from these pairs in style
        // order.
        val styleLayers = style.layers
        val styleLayerInterfaces = styleLayers.map { layer ->
            val interfaceName = when (layer) {
                is SymbolLayer -> "symbol"
                is LineLayer -> "line"
                is FillLayer -> "fill"
                is RasterLayer -> "raster"
                else -> "other"
            }
            layer.id to interfaceName
        }
        val anchorLayerId = StormRadarMapHelpers.findSatelliteAnchorLayerId(styleLayerInterfaces)
        if (anchorLayerId != null) {
            style.addLayerBelow(rasterLayer, anchorLayerId)
        } else {
            style.addLayer(rasterLayer)
        }
    }
}

/**
 * Existing sources are left as they are, so moving the camp needs updateCampRingGeoJson for the
 * ring, and nothing here updates an existing dot. satelliteEnabled only sets the ring's colours
 * when the layer is first created. Both layers go on top of the style, so the dot draws over the
 * ring.
 */
private fun addCampRingAndDot(
    style: Style,
    lat: Double,
    lon: Double,
    radiusKm: Double,
    satelliteEnabled: Boolean = true,
) {
    val ringJson = buildCampRingGeoJson(lat, lon, radiusKm)
    if (style.getSource("hitchnav-standalone-camp-ring-src") == null) {
        style.addSource(GeoJsonSource("hitchnav-standalone-camp-ring-src", ringJson))
    }
    if (style.getLayer("hitchnav-standalone-camp-ring-lyr") == null) {
        style.addLayer(
            LineLayer("hitchnav-standalone-camp-ring-lyr", "hitchnav-standalone-camp-ring-src").withProperties(
                // Light ring over the satellite imagery, dark green ring otherwise.
                PropertyFactory.lineColor(if (satelliteEnabled) "#FFFFFF" else "#243B2C"),
                PropertyFactory.lineWidth(1.8f),
                PropertyFactory.lineOpacity(if (satelliteEnabled) 0.78f else 0.55f),
                PropertyFactory.lineDasharray(arrayOf(4f, 3f)),
            ),
        )
    }

    // The dot is one Point feature at the camp, with coordinates in longitude, latitude order.
    val dotJson = JSONObject()
        .put("type", "FeatureCollection")
        .put(
            "features",
            JSONArray().put(
                JSONObject()
                    .put("type", "Feature")
                    .put(
                        "geometry",
                        JSONObject()
                            .put("type", "Point")
                            .put("coordinates", JSONArray().put(lon).put(lat)),
                    )
                    .put("properties", JSONObject()),
            ),
        ).toString()
    if (style.getSource("hitchnav-standalone-camp-dot-src") == null) {
        style.addSource(GeoJsonSource("hitchnav-standalone-camp-dot-src", dotJson))
    }
    if (style.getLayer("hitchnav-standalone-camp-dot-lyr") == null) {
        style.addLayer(
            CircleLayer("hitchnav-standalone-camp-dot-lyr", "hitchnav-standalone-camp-dot-src").withProperties(
                PropertyFactory.circleRadius(7f),
                PropertyFactory.circleColor("#F18701"),
                PropertyFactory.circleStrokeWidth(2.5f),
                PropertyFactory.circleStrokeColor("#FFFFFF"),
            ),
        )
    }
}
