/*
 * Creates and updates MapLibre GeoJSON sources and fill/line layers for three weather overlays:
 * CAP alerts, storms and route wind. The two initialize methods must run on a Style first, because
 * applyGeoJsonPayload only touches sources and layers it can look up by ID and skips any that are
 * missing. Every layer starts hidden over an empty feature collection. Applying a payload either
 * loads its GeoJSON strings and shows all five layers, or empties the sources and hides them.
 */
package studio.calvaro.hitchnav.tools.map

import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource

/**
 * **MapLibre weather overlays** — sync native GL layers from [WeatherOverlayGeoJsonPayload].
 */
object MapWeatherOverlayBinder {

    /**
     * Source and layer IDs are shared by the initialize methods and applyGeoJsonPayload, so a
     * renamed ID on one side makes the other silently find nothing.
     */
    private const val SRC_CAP = "hitchnav-weather-cap-src"

    private const val LYR_CAP_FILL = "hitchnav-weather-cap-fill"

    private const val LYR_CAP_LINE = "hitchnav-weather-cap-line"

    private const val SRC_STORMS = "hitchnav-weather-storms-src"

    private const val LYR_STORMS_FILL = "hitchnav-weather-storms-fill"

    private const val LYR_STORMS_LINE = "hitchnav-weather-storms-line"

    private const val SRC_ROUTE_WIND = "hitchnav-weather-route-wind-src"

    private const val LYR_ROUTE_WIND = "hitchnav-weather-route-wind-line"

    /**
     * Each source and layer is added only when absent, so calling this again on the same style
     * adds nothing twice.
     */
    fun initializeWeatherLayers(style: Style) {
        // A valid but empty FeatureCollection lets the sources exist with nothing drawn until a
        // payload arrives.
        val emptyFc = """{"type":"FeatureCollection","features":[]}"""
        if (style.getSource(SRC_CAP) == null) {
            style.addSource(GeoJsonSource(SRC_CAP, emptyFc))
        }
        if (style.getLayer(LYR_CAP_FILL) == null) {
            // The CAP fill and outline share one source and take their colors from each feature's
            // "color" property. The fill is faint at 0.12 opacity, under a dashed 2px line.
            val capFill =
                FillLayer(LYR_CAP_FILL, SRC_CAP).withProperties(
                    PropertyFactory.fillColor(Expression.get("color")),
                    PropertyFactory.fillOpacity(0.12f),
                    PropertyFactory.visibility(Property.NONE),
                )
            style.addLayer(capFill)
        }
        // This layer is added after the fill, so the outline is drawn above it.
        if (style.getLayer(LYR_CAP_LINE) == null) {
            val capLine =
                LineLayer(LYR_CAP_LINE, SRC_CAP).withProperties(
                    PropertyFactory.lineColor(Expression.get("color")),
                    PropertyFactory.lineWidth(2f),
                    PropertyFactory.lineOpacity(0.75f),
                    PropertyFactory.lineDasharray(arrayOf(3f, 2f)),
                    PropertyFactory.visibility(Property.NONE),
                )
            style.addLayer(capLine)
        }
        if (style.getSource(SRC_STORMS) == null) {
            style.addSource(GeoJsonSource(SRC_STORMS, emptyFc))
        }
        if (style.getLayer(LYR_STORMS_FILL) == null) {
            // Unlike the fixed CAP fill opacity, storm fill opacity is read from each feature's
            // "fillOpacity" property.
            val sFill =
                FillLayer(LYR_STORMS_FILL, SRC_STORMS).withProperties(
                    PropertyFactory.fillColor(Expression.get("color")),
                    PropertyFactory.fillOpacity(Expression.get("fillOpacity")),
                    PropertyFactory.visibility(Property.NONE),
                )
            style.addLayer(sFill)
        }
        if (style.getLayer(LYR_STORMS_LINE) == null) {
            val sLine =
                LineLayer(LYR_STORMS_LINE, SRC_STORMS).withProperties(
                    PropertyFactory.lineColor(Expression.get("color")),
                    PropertyFactory.lineWidth(2.2f),
                    PropertyFactory.lineOpacity(0.85f),
                    PropertyFactory.visibility(Property.NONE),
                )
            style.addLayer(sLine)
        }
    }

    /**
     * Route wind line (thick strokes, high opacity) — separate source so toggles stay isolated from storms.
     */
    fun initializeRouteWindLayer(style: Style) {
        // This uses the same empty-collection seeding and add-if-absent checks as the weather
        // layers, but runs as its own call.
        if (style.getSource(SRC_ROUTE_WIND) == null) {
            val emptyFc = """{"type":"FeatureCollection","features":[]}"""
            style.addSource(GeoJsonSource(SRC_ROUTE_WIND, emptyFc))
        }
        if (style.getLayer(LYR_ROUTE_WIND) == null) {
            val wind =
                LineLayer(LYR_ROUTE_WIND, SRC_ROUTE_WIND).withProperties(
                    PropertyFactory.lineColor(Expression.get("color")),
                    PropertyFactory.lineWidth(4.5f),
                    PropertyFactory.lineOpacity(0.92f),
                    PropertyFactory.lineDasharray(arrayOf(2f, 1.5f)),
                    PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                    PropertyFactory.visibility(Property.NONE),
                )
            style.addLayer(wind)
        }
    }

    /**
     * If the map has no style yet, the call does nothing. A source that is missing or is not a
     * GeoJsonSource is skipped by the safe cast.
     */
    fun applyGeoJsonPayload(
        map: MapLibreMap,
        payload: WeatherOverlayGeoJsonPayload,
        enabled: Boolean,
    ) {
        val emptyFc = """{"type":"FeatureCollection","features":[]}"""
        // Disabling replaces every source with an empty collection as well as hiding the layers,
        // so no stale features remain.
        map.getStyle()?.let { style ->
            val vis = if (enabled) Property.VISIBLE else Property.NONE
            (style.getSourceAs(SRC_CAP) as? GeoJsonSource)?.setGeoJson(
                if (enabled) {
                    payload.capAlertsGeoJson
                } else {
                    emptyFc
                },
            )
            (style.getSourceAs(SRC_STORMS) as? GeoJsonSource)?.setGeoJson(
                if (enabled) {
                    payload.stormsGeoJson
                } else {
                    emptyFc
                },
            )
            (style.getSourceAs(SRC_ROUTE_WIND) as? GeoJsonSource)?.setGeoJson(
                if (enabled) {
                    payload.routeWindGeoJson
                } else {
                    emptyFc
                },
            )
            // One visibility value is applied to all five layers, so route wind switches on and
            // off together with CAP and storms. A layer that was never added is skipped.
            listOf(
                LYR_CAP_FILL,
                LYR_CAP_LINE,
                LYR_STORMS_FILL,
                LYR_STORMS_LINE,
                LYR_ROUTE_WIND,
            ).forEach { id ->
                style.getLayer(id)?.setProperties(PropertyFactory.visibility(vis))
            }
        }
    }
}
