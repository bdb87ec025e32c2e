/*
 * Draws navigation routes on a MapLibre style using three GeoJSON sources, each with a wide casing
 * layer under a narrower line layer: one for alternative routes, one for the chosen route, and a
 * dashed one for a direct-bearing preview. initializeRouteLayer must run on a style first; it
 * creates every source empty and every layer hidden. syncRoutes then rewrites the GeoJSON and
 * switches visibility based on the selected route and its isDirectBearing flag.
 * findTappedRouteIndex projects each route to screen pixels and measures how far a tap falls from
 * each one to choose a route.
 */
package studio.calvaro.hitchnav.tools.nav

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Projection
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import java.util.Locale
import kotlin.math.hypot
import kotlin.math.min

/**
 * Binds the navigation MapLibre line layers to their GeoJSON sources and syncs route geometry from the candidate route list.
 */
object MapRouteLayerBinder {

    /**
     * The alternative-route source holds every valid route except the selected one, as one feature
     * each, drawn by both alt layers.
     */
    private const val SRC_ALT_ROUTES = "hitchnav-nav-alt-routes-src"
    private const val LYR_ALT_CASING = "hitchnav-nav-alt-casing"
    private const val LYR_ALT_LINE = "hitchnav-nav-alt-line"

    /**
     * The main-route source holds at most one feature, the selected route when it is not a direct
     * bearing.
     */
    private const val SRC_ROUTE = "hitchnav-nav-route-src"
    private const val LYR_ROUTE_CASING = "hitchnav-nav-route-casing"
    private const val LYR_ROUTE_LINE = "hitchnav-nav-route-line"

    /** 沒有路徑時的「直線」預覽（虛線）。 */
    private const val SRC_DIRECT_BEARING = "hitchnav-nav-direct-src"
    private const val LYR_DIRECT_BEARING_CASING = "hitchnav-nav-direct-casing"
    private const val LYR_DIRECT_BEARING_LINE = "hitchnav-nav-direct-line"

    /**
     * An empty collection used both to seed new sources and to clear them, so hiding a group never
     * leaves stale geometry behind.
     */
    private const val EMPTY_FC = """{"type":"FeatureCollection","features":[]}"""

    /**
     * Safe to call again on the same style, because each source and layer is added only when its
     * id is missing. Layers added without a position stack on top, so each casing sits below its
     * line, and the groups stack alternates, then main, then direct. Every layer starts hidden, so
     * nothing shows until syncRoutes runs.
     */
    fun initializeRouteLayer(style: Style) {
        if (style.getSource(SRC_ALT_ROUTES) == null) {
            style.addSource(GeoJsonSource(SRC_ALT_ROUTES, EMPTY_FC))
        }
        if (style.getLayer(LYR_ALT_CASING) == null) {
            style.addLayer(
                LineLayer(LYR_ALT_CASING, SRC_ALT_ROUTES).withProperties(
                    PropertyFactory.lineColor("#37474F"),
                    PropertyFactory.lineWidth(8f),
                    PropertyFactory.lineOpacity(0.85f),
                    PropertyFactory.lineCap("round"),
                    PropertyFactory.lineJoin("round"),
                    PropertyFactory.visibility("none"),
                ),
            )
        }
        if (style.getLayer(LYR_ALT_LINE) == null) {
            style.addLayer(
                LineLayer(LYR_ALT_LINE, SRC_ALT_ROUTES).withProperties(
                    PropertyFactory.lineColor("#90A4AE"),
                    PropertyFactory.lineWidth(5f),
                    PropertyFactory.lineOpacity(0.92f),
                    PropertyFactory.lineCap("round"),
                    PropertyFactory.lineJoin("round"),
                    PropertyFactory.visibility("none"),
                ),
            )
        }
        if (style.getSource(SRC_ROUTE) == null) {
            style.addSource(GeoJsonSource(SRC_ROUTE, EMPTY_FC))
        }
        if (style.getLayer(LYR_ROUTE_CASING) == null) {
            style.addLayer(
                LineLayer(LYR_ROUTE_CASING, SRC_ROUTE).withProperties(
                    PropertyFactory.lineColor("#1E3525"),
                    PropertyFactory.lineWidth(9.5f),
                    PropertyFactory.lineCap("round"),
                    PropertyFactory.lineJoin("round"),
                    PropertyFactory.visibility("none"),
                ),
            )
        }
        if (style.getLayer(LYR_ROUTE_LINE) == null) {
            style.addLayer(
                LineLayer(LYR_ROUTE_LINE, SRC_ROUTE).withProperties(
                    PropertyFactory.lineColor("#E67E22"),
                    PropertyFactory.lineWidth(6f),
                    PropertyFactory.lineCap("round"),
                    PropertyFactory.lineJoin("round"),
                    PropertyFactory.visibility("none"),
                ),
            )
        }
        // The direct-bearing layers use dashes measured in line-width units and butt caps, so each
        // dash keeps its set length instead of being stretched by round ends.
        if (style.getSource(SRC_DIRECT_BEARING) == null) {
            style.addSource(GeoJsonSource(SRC_DIRECT_BEARING, EMPTY_FC))
        }
        if (style.getLayer(LYR_DIRECT_BEARING_CASING) == null) {
            style.addLayer(
                LineLayer(LYR_DIRECT_BEARING_CASING, SRC_DIRECT_BEARING).withProperties(
                    PropertyFactory.lineColor("#1E3525"),
                    PropertyFactory.lineWidth(7.5f),
                    PropertyFactory.lineOpacity(0.75f),
                    PropertyFactory.lineDasharray(arrayOf(2.4f, 1.8f)),
                    PropertyFactory.lineCap(Property.LINE_CAP_BUTT),
                    PropertyFactory.lineJoin("round"),
                    PropertyFactory.visibility("none"),
                ),
            )
        }
        if (style.getLayer(LYR_DIRECT_BEARING_LINE) == null) {
            style.addLayer(
                LineLayer(LYR_DIRECT_BEARING_LINE, SRC_DIRECT_BEARING).withProperties(
                    PropertyFactory.lineColor("#F59E0B"),
                    PropertyFactory.lineWidth(4.5f),
                    PropertyFactory.lineDasharray(arrayOf(2.4f, 1.8f)),
                    PropertyFactory.lineCap(Property.LINE_CAP_BUTT),
                    PropertyFactory.lineJoin("round"),
                    PropertyFactory.visibility("none"),
                ),
            )
        }
    }

    /**
     * A null route becomes an empty list, which clears and hides all three layer groups.
     */
    fun syncRoutePolyline(map: MapLibreMap?, route: CalculatedRoute?) {
        syncRoutes(map, listOfNotNull(route), selectedIndex = 0)
    }

    /**
     * 主航線以 [selectedIndex] 為準；其餘候選一併繪於替代路線圖層（灰藍）。
     */
    fun syncRoutes(
        map: MapLibreMap?,
        routes: List<CalculatedRoute>,
        selectedIndex: Int,
    ) {
        // Does nothing while the map, its style, a full style load or the main source is missing.
        // The alt and direct sources and layers are optional and are skipped through safe calls
        // when absent.
        map ?: return
        val style = map.style ?: return
        if (!style.isFullyLoaded) return
        val altSrc = style.getSourceAs<GeoJsonSource>(SRC_ALT_ROUTES)
        val altCasing = style.getLayer(LYR_ALT_CASING)
        val altLine = style.getLayer(LYR_ALT_LINE)
        val routeSrc = style.getSourceAs<GeoJsonSource>(SRC_ROUTE) ?: return
        val mainCasing = style.getLayer(LYR_ROUTE_CASING)
        val mainLine = style.getLayer(LYR_ROUTE_LINE)
        val directSrc = style.getSourceAs<GeoJsonSource>(SRC_DIRECT_BEARING)
        val directCasing = style.getLayer(LYR_DIRECT_BEARING_CASING)
        val directLine = style.getLayer(LYR_DIRECT_BEARING_LINE)

        // Routes with fewer than two points are dropped, and selectedIndex, which counts positions
        // in the unfiltered list as findTappedRouteIndex does, is mapped onto this filtered list.
        // For example, with routes [A with 1 point, B, C] and selectedIndex 1, the main route is B.
        val valid = routes.filter { it.coordinates.size >= 2 }
        if (valid.isEmpty()) {
            routeSrc.setGeoJson(EMPTY_FC)
            mainCasing?.setProperties(PropertyFactory.visibility(Property.NONE))
            mainLine?.setProperties(PropertyFactory.visibility(Property.NONE))
            directSrc?.setGeoJson(EMPTY_FC)
            directCasing?.setProperties(PropertyFactory.visibility(Property.NONE))
            directLine?.setProperties(PropertyFactory.visibility(Property.NONE))
            altSrc?.setGeoJson(EMPTY_FC)
            altCasing?.setProperties(PropertyFactory.visibility(Property.NONE))
            altLine?.setProperties(PropertyFactory.visibility(Property.NONE))
            return
        }

        // An out-of-range index is clamped instead of failing. With 3 valid routes, -1 selects
        // index 0 and 5 selects index 2.
        val selected = routes.take(selectedIndex.coerceAtLeast(0))
            .count { it.coordinates.size >= 2 }
            .coerceIn(0, valid.lastIndex)
        val mainRoute = valid[selected]
        val secondary =
            valid.filterIndexed { i, _ -> i != selected }

        // The main and direct groups are mutually exclusive, so exactly one of them shows the
        // selected route and the other is cleared and hidden.
        if (mainRoute.isDirectBearing) {
            routeSrc.setGeoJson(EMPTY_FC)
            mainCasing?.setProperties(PropertyFactory.visibility(Property.NONE))
            mainLine?.setProperties(PropertyFactory.visibility(Property.NONE))
            directSrc?.setGeoJson(buildLineFeatureCollection(listOf(mainRoute)))
            directCasing?.setProperties(PropertyFactory.visibility(Property.VISIBLE))
            directLine?.setProperties(PropertyFactory.visibility(Property.VISIBLE))
        } else {
            directSrc?.setGeoJson(EMPTY_FC)
            directCasing?.setProperties(PropertyFactory.visibility(Property.NONE))
            directLine?.setProperties(PropertyFactory.visibility(Property.NONE))
            routeSrc.setGeoJson(buildLineFeatureCollection(listOf(mainRoute)))
            mainCasing?.setProperties(PropertyFactory.visibility(Property.VISIBLE))
            mainLine?.setProperties(PropertyFactory.visibility(Property.VISIBLE))
        }

        // With only one valid route there are no alternates, so that group is emptied and hidden.
        if (secondary.isEmpty()) {
            altSrc?.setGeoJson(EMPTY_FC)
            altCasing?.setProperties(PropertyFactory.visibility(Property.NONE))
            altLine?.setProperties(PropertyFactory.visibility(Property.NONE))
        } else {
            altSrc?.setGeoJson(buildLineFeatureCollection(secondary))
            altCasing?.setProperties(PropertyFactory.visibility(Property.VISIBLE))
            altLine?.setProperties(PropertyFactory.visibility(Property.VISIBLE))
        }
    }

    /** 點到次要航線上（含主線）回傳索引；無效命中回傳 null。 */
    fun findTappedRouteIndex(
        map: MapLibreMap,
        tapLatLng: LatLng,
        routes: List<CalculatedRoute>,
        selectedIndex: Int,
        density: Float,
    ): Int? {
        // With fewer than two routes there is nothing to switch between, so taps are ignored.
        if (routes.size < 2) return null
        val proj = map.projection
        val p = proj.toScreenLocation(tapLatLng)
        // The hit radius is 28 density units converted to pixels; at density 2.5 that is 70 px.
        val thresholdPx = 28f * density
        val distances =
            routes.map { r -> minScreenDistanceToPolylinePx(proj, p.x, p.y, r.coordinates) }
        // Int.MAX_VALUE marks that no non-selected route lay within the threshold.
        var bestNonSel = Int.MAX_VALUE
        var bestNonSelD = Float.MAX_VALUE
        for (i in distances.indices) {
            if (i == selectedIndex) continue
            val d = distances[i]
            if (d <= thresholdPx && d < bestNonSelD) {
                bestNonSelD = d
                bestNonSel = i
            }
        }
        // An out-of-range selectedIndex reads as infinitely far, so only other routes can be hit.
        val selD = distances.getOrNull(selectedIndex) ?: Float.MAX_VALUE
        // A nearby non-selected route wins if the selected route is over 12 units away, or if the
        // other route is closer by more than 2 units. At density 2 with selD 20 px, another route
        // at 18 px loses (18+4 is not below 20) and the selected route is returned. Another route
        // at 15 px wins (19 < 20).
        if (bestNonSel != Int.MAX_VALUE && (selD > 12f * density || (bestNonSelD + 2f * density) < selD)) {
            return bestNonSel
        }
        if (selD <= thresholdPx) return selectedIndex
        if (bestNonSel != Int.MAX_VALUE) return bestNonSel
        return null
    }

    private fun minScreenDistanceToPolylinePx(
        proj: Projection,
        px: Float,
        py: Float,
        coords: List<Pair<Double, Double>>,
    ): Float {
        // A single point forms no segment, so its distance never passes the threshold.
        if (coords.size < 2) return Float.MAX_VALUE
        var minD = Float.MAX_VALUE
        // Long routes are sampled so that roughly 220 segments at most are projected. For 1000
        // points the step is 4, so segments join indices 0, 4, …, 996.
        val step = maxOf(1, coords.size / 220)
        var prev = proj.toScreenLocation(LatLng(coords[0].first, coords[0].second))
        var i = step
        while (i < coords.size) {
            val c = coords[i]
            val cur = proj.toScreenLocation(LatLng(c.first, c.second))
            minD = min(minD, pointToSegmentDistance(px, py, prev.x, prev.y, cur.x, cur.y))
            prev = cur
            i += step
        }
        // When the stride skips the final point, one closing segment is added to it. For 1000
        // points, (999 % 4) is 3, so the segment from 996 to 999 is measured.
        if ((coords.size - 1) % step != 0) {
            val last = coords.last()
            val endP = proj.toScreenLocation(LatLng(last.first, last.second))
            minD = min(minD, pointToSegmentDistance(px, py, prev.x, prev.y, endP.x, endP.y))
        }
        return minD
    }

    /**
     * Gives the distance from the point to the nearest spot on the segment, found by projecting
     * onto the line and clamping the projection to the endpoints.
     */
    private fun pointToSegmentDistance(px: Float, py: Float, x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val dx = x2 - x1
        val dy = y2 - y1
        val len2 = dx * dx + dy * dy
        // A segment that is almost zero length would divide by nearly zero, so the distance to its
        // first endpoint is used instead.
        if (len2 < 1e-4f) {
            return hypot(px - x1, py - y1).toFloat()
        }
        // t is the projection's fraction along the segment. For a segment from (0,0) to (10,0) and
        // the point (15,3), t = 1.5 clamps to 1, giving the nearest point (10,0) at a distance of
        // about 5.83.
        val t = ((px - x1) * dx + (py - y1) * dy) / len2
        val tc = t.coerceIn(0f, 1f)
        val nx = x1 + tc * dx
        val ny = y1 + tc * dy
        return hypot(px - nx, py - ny).toFloat()
    }

    /**
     * Builds the GeoJSON text by hand, one LineString feature per route, each carrying the route
     * id as a property. Coordinates are rounded to five decimals. The buffer is presized at 24
     * characters per point plus 128.
     */
    private fun buildLineFeatureCollection(routes: List<CalculatedRoute>): String {
        val totalPts = routes.sumOf { it.coordinates.size }
        val sb = StringBuilder(totalPts * 24 + 128)
        sb.append("""{"type":"FeatureCollection","features":[""")
        routes.forEachIndexed { ri, r ->
            if (ri > 0) sb.append(',')
            sb.append(
                """{"type":"Feature","properties":{"id":"${r.id}"},"geometry":{"type":"LineString","coordinates":[""",
            )
            r.coordinates.forEachIndexed { ci, c ->
                if (ci > 0) sb.append(',')
                // GeoJSON positions are [longitude, latitude]
                sb.append(String.format(Locale.US, "[%.5f,%.5f]", c.second, c.first))
            }
            // Closes the coordinates array, the geometry object and the feature, in that order.
            sb.append("]}}")
        }
        sb.append("]}")
        return sb.toString()
    }
}
