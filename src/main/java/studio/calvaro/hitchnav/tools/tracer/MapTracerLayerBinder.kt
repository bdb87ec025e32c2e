/*
 * Draws the tracer's trail line and saved-spot circles on a MapLibre style. initializeTracerLayers
 * must run first on a loaded style to add two GeoJSON sources and their hidden layers.
 * syncTracerLayers then snapshots TracerState, builds GeoJSON strings on a background coroutine,
 * and posts applyLayers to the main looper. applyLayers swaps the source data and toggles each
 * layer's visibility.
 */
package studio.calvaro.hitchnav.tools.tracer

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.Source
import studio.calvaro.hitchnav.core.data.MarkedSpotRecord
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToLong

object MapTracerLayerBinder {

    /**
     * initializeTracerLayers checks these ids so it never adds a duplicate source or layer to one
     * style.
     */
    private const val SRC_TRAIL = "hitchnav-tracer-trail-src"
    private const val LYR_TRAIL = "hitchnav-tracer-trail-lyr"
    private const val SRC_SPOTS = "hitchnav-tracer-spots-src"
    private const val LYR_SPOTS = "hitchnav-tracer-spots-lyr"

    /**
     * Used both to create the sources and to clear them when there is nothing to draw.
     */
    private const val EMPTY_FC = """{"type":"FeatureCollection","features":[]}"""

    // Single long-lived scope for building GeoJSON off the main thread.
    private val jsonScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Incremented per sync; only the latest sync's result is applied.
    private val syncGeneration = AtomicLong()

    /**
     * Each source and layer is added only if its id is absent, so calling this again on the same
     * style adds nothing. Both layers start hidden until applyLayers receives data.
     */
    fun initializeTracerLayers(style: Style) {
        if (style.getSource(SRC_TRAIL) == null) {
            style.addSource(GeoJsonSource(SRC_TRAIL, EMPTY_FC))
        }
        if (style.getLayer(LYR_TRAIL) == null) {
            style.addLayer(
                LineLayer(LYR_TRAIL, SRC_TRAIL).withProperties(
                    PropertyFactory.lineColor("#E67E22"),
                    PropertyFactory.lineWidth(4.5f),
                    PropertyFactory.lineDasharray(arrayOf(2f, 1.5f)),
                    PropertyFactory.lineCap("round"),
                    PropertyFactory.visibility("none")
                )
            )
        }

        if (style.getSource(SRC_SPOTS) == null) {
            style.addSource(GeoJsonSource(SRC_SPOTS, EMPTY_FC))
        }
        if (style.getLayer(LYR_SPOTS) == null) {
            style.addLayer(
                CircleLayer(LYR_SPOTS, SRC_SPOTS).withProperties(
                    PropertyFactory.circleRadius(8f),
                    PropertyFactory.circleColor("#FAF6EE"),
                    PropertyFactory.circleStrokeWidth(3f),
                    PropertyFactory.circleStrokeColor("#243B2C"),
                    PropertyFactory.visibility("none")
                )
            )
        }
    }

    /**
     * Returns without drawing when there is no map, no style, or the style is not fully loaded, so
     * a later call is needed to show anything.
     */
    fun syncTracerLayers(map: MapLibreMap?, state: TracerState) {
        val style = map?.style ?: return
        if (!style.isFullyLoaded) return

        // Snapshot everything we need now, on the calling thread, so the
        // background build does not read state again.
        val activeTrail = if (state.isBacktracking && state.remainingTrail.size >= 2) {
            state.remainingTrail
        } else {
            state.trailPoints
        }
        val spotsSnapshot = state.savedSpots
        val mainHandler = Handler(Looper.getMainLooper())
        val generation = syncGeneration.incrementAndGet()

        // Build the GeoJSON off-thread, then apply it back on the main looper;
        // MapLibre style mutations are main-thread-only.
        jsonScope.launch {
            // A line needs two points, so a shorter trail gives null and the trail layer is
            // hidden; an empty spot list likewise hides the spot layer.
            val trailJson = if (activeTrail.size >= 2) buildTrailGeoJson(activeTrail) else null
            val spotsJson = if (spotsSnapshot.isNotEmpty()) buildSpotsGeoJson(spotsSnapshot) else null

            mainHandler.post {
                if (generation == syncGeneration.get()) {
                    applyLayers(style, trailJson, spotsJson)
                }
            }
        }
    }

    /**
     * Builds one LineString feature, writing each coordinate lon first, then lat, as GeoJSON
     * requires.
     */
    internal fun buildTrailGeoJson(points: List<TracerPoint>): String {
        val sb = StringBuilder(points.size * 24)
        sb.append("""{"type":"FeatureCollection","features":[{"type":"Feature","properties":{},"geometry":{"type":"LineString","coordinates":[""")
        points.forEachIndexed { i, pt ->
            if (i > 0) sb.append(',')
            // For example, lon 151.2093456 and lat -33.8688 are written as [151.209346,-33.8688].
            sb.append('[').appendFixed6(pt.lon).append(',').appendFixed6(pt.lat).append(']')
        }
        sb.append("]}}]}")
        return sb.toString()
    }

    /**
     * One Point feature per spot, with empty properties, so every spot is drawn the same way.
     */
    internal fun buildSpotsGeoJson(spots: List<MarkedSpotRecord>): String {
        val sb = StringBuilder(spots.size * 64)
        sb.append("""{"type":"FeatureCollection","features":[""")
        spots.forEachIndexed { i, spot ->
            if (i > 0) sb.append(',')
            sb.append("""{"type":"Feature","properties":{},"geometry":{"type":"Point","coordinates":[""")
            sb.appendFixed6(spot.lon).append(',').appendFixed6(spot.lat).append("]}}")
        }
        sb.append("]}")
        return sb.toString()
    }

    /**
     * Rounds to six decimals by scaling, rounding to a long and dividing back. The Double's
     * default text is appended, so trailing zeros are dropped.
     */
    private fun StringBuilder.appendFixed6(value: Double): StringBuilder =
        append((value * 1_000_000.0).roundToLong() / 1_000_000.0)

    /**
     * Runs on the main looper. Safe calls skip any source or layer that is absent, such as on a
     * style where initializeTracerLayers never ran.
     */
    private fun applyLayers(style: Style, trailJson: String?, spotsJson: String?) {
        // A null payload clears the source and hides its layer.
        val trailTypedSource = style.getSourceAs<GeoJsonSource>(SRC_TRAIL)
        val trailLayer = style.getLayer(LYR_TRAIL)
        if (trailJson != null) {
            trailTypedSource?.setGeoJson(trailJson)
            trailLayer?.setProperties(PropertyFactory.visibility("visible"))
        } else {
            trailTypedSource?.setGeoJson(EMPTY_FC)
            trailLayer?.setProperties(PropertyFactory.visibility("none"))
        }

        val spotsTypedSource = style.getSourceAs<GeoJsonSource>(SRC_SPOTS)
        val spotsLayer = style.getLayer(LYR_SPOTS)
        if (spotsJson != null) {
            spotsTypedSource?.setGeoJson(spotsJson)
            spotsLayer?.setProperties(PropertyFactory.visibility("visible"))
        } else {
            spotsTypedSource?.setGeoJson(EMPTY_FC)
            spotsLayer?.setProperties(PropertyFactory.visibility("none"))
        }
    }
}
