/*
 * Adds Esri World Imagery tiles to a MapLibre style as a raster source plus a hidden raster layer,
 * then switches that layer's visibility on demand. initializeSatelliteLayer must run on a style
 * first, because syncSatelliteVisibility only changes an existing layer. If the layer is missing
 * or the style is still loading, sync does nothing and reports no error. Both methods find their
 * source and layer by the fixed IDs below.
 */
package studio.calvaro.hitchnav.tools.map

import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.android.style.sources.TileSet

/**
 * Maintains Esri World Imagery as a raster layer (hidden by default) and toggles its visibility.
 */
object MapSatelliteLayerBinder {

    const val SRC_SATELLITE = "hitchnav-esri-satellite-src"
    const val LYR_SATELLITE = "hitchnav-esri-satellite-lyr"

    /** Esri ArcGIS REST tile pattern — note the {z}/{y}/{x} order. */
    const val ESRI_TILE_URL =
        "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}"

    private const val INSERT_ABOVE_LAYER = "building-3d"

    fun initializeSatelliteLayer(style: Style) {
        // The ID checks make repeat calls on the same style add nothing new.
        if (style.getSource(SRC_SATELLITE) == null) {
            val tileSet = TileSet("2.1.0", ESRI_TILE_URL)
            // Tiles are requested no deeper than zoom 18, with a tile size of 256.
            tileSet.maxZoom = 18f
            style.addSource(RasterSource(SRC_SATELLITE, tileSet, 256))
        }
        if (style.getLayer(LYR_SATELLITE) == null) {
            val layer = RasterLayer(LYR_SATELLITE, SRC_SATELLITE).withProperties(
                PropertyFactory.rasterOpacity(0.85f),
                PropertyFactory.visibility(Property.NONE),
            )
            // Placed just above the 3D buildings layer when the style has one; otherwise appended
            // on top of all layers.
            if (style.getLayer(INSERT_ABOVE_LAYER) != null) {
                style.addLayerAbove(layer, INSERT_ABOVE_LAYER)
            } else {
                style.addLayer(layer)
            }
        }
    }

    fun syncSatelliteVisibility(map: MapLibreMap?, enabled: Boolean) {
        val style = map?.style ?: return
        // Before the style is fully loaded the call is skipped, so it must be called again later
        // or the enabled flag is never applied.
        if (!style.isFullyLoaded) return
        style.getLayer(LYR_SATELLITE)?.setProperties(
            PropertyFactory.visibility(
                if (enabled) Property.VISIBLE else Property.NONE,
            ),
        )
    }
}
