/*
 * Creates and refreshes MapLibre overlays that show coverage per mobile network and verified
 * dropout cells. initializeCoverageLayers must run on a style first; it creates empty GeoJSON
 * sources and hidden layers under fixed ids. buildOverlayGeoJsonMap and
 * buildVerifiedDropoutGeoJson turn the current viewport into GeoJSON strings. applyCoverageGeoJson
 * then writes those strings into the matching sources and toggles layer visibility. The style is
 * the only shared state, and both the build and apply paths reach it through the same id helpers
 * and constants.
 */
package studio.calvaro.hitchnav.tools.coverage

import android.content.Context

import java.util.Locale

import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource

import studio.calvaro.hitchnav.core.data.MapBounds
import studio.calvaro.hitchnav.core.data.MobileCarrier

/**
 * Binds per-network coverage GeoJSON and verified dropout cells to MapLibre sources and layers.
 */
object MapCoverageOverlayBinder {
    /**
     * The name is lowercased with Locale.ROOT so the id does not depend on the device locale;
     * applyCoverageGeoJson looks sources up through this same function, so both sides must keep
     * matching.
     */
    private fun sourceId(carrier: MobileCarrier) =
        "hitchnav-cov-src-${carrier.name.lowercase(Locale.ROOT)}"

    private fun layerId(carrier: MobileCarrier) =
        "hitchnav-cov-lyr-${carrier.name.lowercase(Locale.ROOT)}"

    /**
     * Registers hidden fill layers for each network plus the dropout overlay. Sources and layers
     * that already exist in [style] are left untouched.
     */
    fun initializeCoverageLayers(style: Style) {
        CoverageNetworkGroup.entries.forEach { group ->
            val srcId = sourceId(group.carrier)
            val lyrId = layerId(group.carrier)
            // These existence checks make repeated calls on the same style add nothing.
            if (style.getSource(srcId) == null) {
                style.addSource(GeoJsonSource(srcId, """{"type":"FeatureCollection","features":[]}"""))
            }
            if (style.getLayer(lyrId) == null) {
                // Index 2 is clamped to the current layer count so addLayerAt never gets an index
                // past the end; a style with one layer appends at 1. Every group inserts at the
                // same index, so each later group lands below the groups added before it.
                val insertAt = 2.coerceAtMost(style.layers.size)
                val layer =
                    FillLayer(lyrId, srcId).withProperties(
                        PropertyFactory.fillColor(group.fillColorHex),
                        PropertyFactory.fillOpacity(0.24f),
                        PropertyFactory.fillOutlineColor(group.fillColorHex),
                        PropertyFactory.visibility(Property.NONE),
                    )

                style.addLayerAt(layer, insertAt)
            }
        }

        // Verified-dropout overlay sits above the per-network coverage layers.
        val truthInsertAt = (2 + CoverageNetworkGroup.entries.size).coerceAtMost(style.layers.size)
        if (style.getSource(DROPOUT_SOURCE_ID) == null) {
            style.addSource(GeoJsonSource(DROPOUT_SOURCE_ID, """{"type":"FeatureCollection","features":[]}"""))
        }
        // The fill goes at truthInsertAt and the outline one slot higher, so the red edge draws
        // above the dark fill; with three groups and enough base layers that is indices 5 and 6.
        if (style.getLayer(DROPOUT_FILL_LAYER_ID) == null) {
            style.addLayerAt(
                FillLayer(DROPOUT_FILL_LAYER_ID, DROPOUT_SOURCE_ID).withProperties(
                    PropertyFactory.fillColor("#181C24"),
                    PropertyFactory.fillOpacity(0.48f),
                    PropertyFactory.visibility(Property.NONE),
                ),
                truthInsertAt,
            )
        }
        if (style.getLayer(DROPOUT_LINE_LAYER_ID) == null) {
            style.addLayerAt(
                LineLayer(DROPOUT_LINE_LAYER_ID, DROPOUT_SOURCE_ID).withProperties(
                    PropertyFactory.lineColor("#E05A47"),
                    PropertyFactory.lineOpacity(0.65f),
                    PropertyFactory.lineWidth(1f),
                    PropertyFactory.visibility(Property.NONE),
                ),
                (truthInsertAt + 1).coerceAtMost(style.layers.size),
            )
        }
    }

    suspend fun buildOverlayGeoJsonMap(
        activeCarriers: Set<MobileCarrier>,
        hasExternalAntenna: Boolean,
        bounds: MapBounds,
    ): Map<MobileCarrier, String> {
        // An empty result means no coverage text for any carrier; applyCoverageGeoJson then gives
        // each active carrier an empty collection.
        if (activeCarriers.isEmpty() || !CoverageRepository.isReady()) return emptyMap()
        // LinkedHashMap keeps the iteration order of activeCarriers.
        val result = LinkedHashMap<MobileCarrier, String>(activeCarriers.size)
        for (carrier in activeCarriers) {
            val group = CoverageNetworkGroup.fromCarrier(carrier)
            // The profile for each carrier's group depends on whether an external antenna is in
            // use.
            val profile = group.resolveProfile(hasExternalAntenna)
            result[carrier] = CoverageRepository.buildCoverageGeoJsonInBounds(profile, bounds)
        }
        return result
    }

    /**
     * Builds a GeoJSON FeatureCollection with one square polygon per dropout cell that
     * [CoverageTruthStore] reports inside [bounds].
     *
     * Returns an empty collection when no carriers are active or the viewport spans more than 8°
     * on either axis.
     */
    fun buildVerifiedDropoutGeoJson(
        context: Context,
        activeCarriers: Set<MobileCarrier>,
        hasExternalAntenna: Boolean,
        bounds: MapBounds,
    ): String {
        if (activeCarriers.isEmpty()) return """{"type":"FeatureCollection","features":[]}"""

        val latSpan = bounds.northLat - bounds.southLat
        val lonSpan = bounds.eastLon - bounds.westLon
        // Skip wide viewports (more than 8° on either axis) to avoid thousands of tiny cells.
        if (latSpan > 8.0 || lonSpan > 8.0) {
            return """{"type":"FeatureCollection","features":[]}"""
        }

        // Each returned cell is destructured below as (ilon, ilat), longitude index first.
        val cells = CoverageTruthStore.queryDropoutCellsInBounds(
            context,
            activeCarriers,
            hasExternalAntenna,
            bounds.southLat,
            bounds.northLat,
            bounds.westLon,
            bounds.eastLon,
        )
        if (cells.isEmpty()) return """{"type":"FeatureCollection","features":[]}"""

        // Capacity is sized at roughly 120 characters per feature plus the header and closing
        // brackets.
        val sb = StringBuilder(cells.size * 120 + 64)
        sb.append("""{"type":"FeatureCollection","features":[""")
        var first = true
        for ((ilon, ilat) in cells) {
            // Each grid cell spans 0.02° on both axes.
            val cellSouthLat = ilat * 0.02
            val cellNorthLat = (ilat + 1) * 0.02
            val cellWestLon  = ilon * 0.02
            val cellEastLon  = (ilon + 1) * 0.02
            // A comma goes before every feature except the first, which keeps the JSON array
            // valid.
            if (!first) sb.append(',')
            first = false
            // The ring runs south-west, south-east, north-east, north-west and repeats the first
            // corner to close the polygon. Locale.US forces a dot as the decimal mark, which JSON
            // needs, and values keep four decimals.
            sb.append(
                """{"type":"Feature","geometry":{"type":"Polygon","coordinates":[[""" +
                "[%.4f,%.4f],[%.4f,%.4f],[%.4f,%.4f],[%.4f,%.4f],[%.4f,%.4f]"
                    .format(
                        Locale.US,
                        cellWestLon, cellSouthLat,
                        cellEastLon, cellSouthLat,
                        cellEastLon, cellNorthLat,
                        cellWestLon, cellNorthLat,
                        cellWestLon, cellSouthLat,
                    ) +
                """]]},"properties":{}}""",
            )
        }
        sb.append("]}")
        return sb.toString()
    }

    fun applyCoverageGeoJson(
        map: MapLibreMap?,
        activeCarriers: Set<MobileCarrier>,
        geoJsonByCarrier: Map<MobileCarrier, String>,
        dropoutGeoJson: String = """{"type":"FeatureCollection","features":[]}""",
    ) {
        // The call does nothing when there is no map, no style, or the style is still loading, so
        // the caller must apply again once the style is ready.
        val targetMap = map ?: return
        val style = targetMap.style ?: return
        if (!style.isFullyLoaded) return

        // Update per-network coverage layers; inactive networks are cleared and hidden.
        for (carrier in MobileCarrier.entries) {
            // Carriers with no registered source or layer give nulls here, and the safe calls skip
            // them.
            val source = style.getSourceAs<GeoJsonSource>(sourceId(carrier))
            val layer = style.getLayer(layerId(carrier))
            if (carrier in activeCarriers) {
                // An active carrier that is missing from the map gets an empty collection but its
                // layer is still shown.
                source?.setGeoJson(geoJsonByCarrier[carrier] ?: """{"type":"FeatureCollection","features":[]}""")
                layer?.setProperties(PropertyFactory.visibility(Property.VISIBLE))
            } else {
                source?.setGeoJson("""{"type":"FeatureCollection","features":[]}""")
                layer?.setProperties(PropertyFactory.visibility(Property.NONE))
            }
        }

        // Update verified-dropout truth overlay.
        val dropoutSource = style.getSourceAs<GeoJsonSource>(DROPOUT_SOURCE_ID)
        val fillLayer = style.getLayer(DROPOUT_FILL_LAYER_ID)
        val lineLayer = style.getLayer(DROPOUT_LINE_LAYER_ID)
        // The dropout overlay is shown whenever any carrier is active, even when only the default
        // empty collection was passed.
        if (activeCarriers.isNotEmpty()) {
            dropoutSource?.setGeoJson(dropoutGeoJson)
            fillLayer?.setProperties(PropertyFactory.visibility(Property.VISIBLE))
            lineLayer?.setProperties(PropertyFactory.visibility(Property.VISIBLE))
        } else {
            dropoutSource?.setGeoJson("""{"type":"FeatureCollection","features":[]}""")
            fillLayer?.setProperties(PropertyFactory.visibility(Property.NONE))
            lineLayer?.setProperties(PropertyFactory.visibility(Property.NONE))
        }
    }

    fun clearAllCoverage(map: MapLibreMap?) {
        // An empty carrier set sends every source down the empty-and-hide branch.
        applyCoverageGeoJson(map, emptySet(), emptyMap())
    }

    /**
     * Unlike the layer ids, this source id is public.
     */
    const val DROPOUT_SOURCE_ID    = "coverage-truth-dropouts-source"
    private const val DROPOUT_FILL_LAYER_ID = "hitchnav-cov-truth-fill"
    private const val DROPOUT_LINE_LAYER_ID = "hitchnav-cov-truth-line"
}
