/*
 * Turns weather data into GeoJSON FeatureCollection strings for three map layers: storm cells with
 * forecast cones, CAP alert areas, and wind-exposed route legs. buildAll builds all three layers,
 * while buildMainMapOverlays leaves storms empty and adds wind lines only while routing. Each
 * builder returns EMPTY_FC for empty input, and the alert and wind builders also return it when
 * nothing qualifies. Polygons go through polygonFeature, which writes longitude-first positions
 * and closes rings, and circles are approximated by circlePolygon. Colour and opacity travel as
 * feature properties.
 */
package studio.calvaro.hitchnav.tools.map

import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import studio.calvaro.hitchnav.core.data.AlertGeometrySource
import studio.calvaro.hitchnav.core.data.BomCapAlert
import studio.calvaro.hitchnav.core.data.GeoPoint
import studio.calvaro.hitchnav.core.data.TrackedStormCell
import studio.calvaro.hitchnav.core.data.WindExposureSourceType
import studio.calvaro.hitchnav.core.guardian.RouteWindLegAssessment
import studio.calvaro.hitchnav.core.guardian.WindRiskBand

object WeatherOverlayGeoJsonBuilder {

    /**
     * A CAUTION-band leg counts as high exposure only when its verified structural match has one
     * of these source types.
     */
    private val VERIFIED_HIGH_EXPOSURE_TYPES = setOf(
        WindExposureSourceType.OPEN_BRIDGE,
        WindExposureSourceType.OPEN_CAUSEWAY,
        WindExposureSourceType.MOUNTAIN_PASS,
        WindExposureSourceType.SIGNED_HIGH_WIND,
    )

    /**
     * All three layers are always built, and a JSONException from any builder propagates instead
     * of yielding a partial payload.
     */
    @Throws(JSONException::class)
    fun buildAll(
        storms: List<TrackedStormCell>,
        alerts: List<BomCapAlert>,
        windLegs: List<RouteWindLegAssessment>,
    ): WeatherOverlayGeoJsonPayload {
        return WeatherOverlayGeoJsonPayload(
            stormsGeoJson = buildStormsGeoJson(storms),
            capAlertsGeoJson = buildCapAlertsGeoJson(alerts),
            routeWindGeoJson = buildRouteWindGeoJson(windLegs),
        )
    }

    /**
     * The storm layer is always the empty collection here, and wind lines appear only when
     * isActivelyRouting is true.
     */
    fun buildMainMapOverlays(
        alerts: List<BomCapAlert>,
        windLegs: List<RouteWindLegAssessment>,
        isActivelyRouting: Boolean,
    ): WeatherOverlayGeoJsonPayload {
        return WeatherOverlayGeoJsonPayload(
            stormsGeoJson = EMPTY_FC,
            capAlertsGeoJson = buildCapAlertsGeoJson(alerts),
            routeWindGeoJson = if (isActivelyRouting) buildRouteWindGeoJson(windLegs) else EMPTY_FC,
        )
    }

    @Throws(JSONException::class)
    fun buildStormsGeoJson(storms: List<TrackedStormCell>): String {
        if (storms.isEmpty()) return EMPTY_FC
        val features = JSONArray()
        storms.forEach { cell ->
            val color = tierColorHex(cell.tier)
            // A ring needs at least three points; otherwise the cell is drawn as a 20-step circle
            // around its centre, with the radius floored at 2 km so a zero or tiny radius still
            // shows.
            val mainPolygon = if (cell.polygon.size >= 3) cell.polygon else circlePolygon(
                centerLat = cell.centerLat,
                centerLon = cell.centerLon,
                radiusKm = cell.approxRadiusKm.coerceAtLeast(2.0),
                steps = 20,
            )
            features.put(
                polygonFeature(
                    ring = mainPolygon,
                    props = mapOf(
                        "kind" to "storm_current",
                        "id" to cell.id,
                        "tier" to cell.tier,
                        "color" to color,
                        "fillOpacity" to 0.42,
                    ),
                ),
            )
            cell.projections.forEach { projection ->
                if (projection.minutesAhead !in 1..45) return@forEach
                // Opacity fades with lead time, all fainter than the 0.42 of the current cell: 10
                // min gives 0.24, 20 min gives 0.16, and 40 min gives 0.10.
                val coneAlpha = when {
                    projection.minutesAhead <= 15 -> 0.24
                    projection.minutesAhead <= 30 -> 0.16
                    else -> 0.10
                }
                // Cones are always circles around the projected centre, and their radius is
                // floored at 3 km.
                val conePolygon = circlePolygon(
                    centerLat = projection.centerLat,
                    centerLon = projection.centerLon,
                    radiusKm = projection.radiusKm.coerceAtLeast(3.0),
                    steps = 20,
                )
                features.put(
                    polygonFeature(
                        ring = conePolygon,
                        props = mapOf(
                            "kind" to "storm_cone",
                            "id" to "${cell.id}_p${projection.minutesAhead}",
                            "tier" to cell.tier,
                            "lead_min" to projection.minutesAhead,
                            "color" to color,
                            "fillOpacity" to coneAlpha,
                        ),
                    ),
                )
            }
        }
        return JSONObject()
            .put("type", "FeatureCollection")
            .put("features", features)
            .toString()
    }

    fun buildCapAlertsGeoJson(alerts: List<BomCapAlert>): String {
        if (alerts.isEmpty()) return EMPTY_FC
        val features = JSONArray()
        alerts.forEach { alert ->
            // Skip alerts whose geometry is only a district-level fallback.
            if (alert.geometrySource == AlertGeometrySource.DISTRICT_GEOCODE_ONLY) {
                return@forEach
            }
            val color = capAlertColorHex(alert)
            // Polygons take precedence: an alert with any polygon list never uses its circles,
            // even if every ring is too short and gets dropped.
            if (alert.polygons.isNotEmpty()) {
                alert.polygons.forEach { ring ->
                    if (ring.size >= 3) {
                        features.put(
                            polygonFeature(
                                ring = ring,
                                props = mapOf(
                                    "kind" to "cap_polygon",
                                    "id" to alert.compositeKey,
                                    "color" to color,
                                ),
                            ),
                        )
                    }
                }
            } else if (alert.circles.isNotEmpty()) {
                alert.circles.forEach { circle ->
                    if (circle.radiusKm > 0.0) {
                        features.put(
                            polygonFeature(
                                ring = circlePolygon(
                                    centerLat = circle.lat,
                                    centerLon = circle.lon,
                                    radiusKm = circle.radiusKm,
                                    steps = 24,
                                ),
                                props = mapOf(
                                    "kind" to "cap_circle",
                                    "id" to alert.compositeKey,
                                    "color" to color,
                                ),
                            ),
                        )
                    }
                }
            }
        }
        // This is reached with no features when every alert was district-only or had no usable
        // geometry.
        if (features.length() == 0) return EMPTY_FC
        return JSONObject()
            .put("type", "FeatureCollection")
            .put("features", features)
            .toString()
    }

    fun buildRouteWindGeoJson(windLegs: List<RouteWindLegAssessment>): String {
        if (windLegs.isEmpty()) return EMPTY_FC
        val features = JSONArray()
        // The index lets a leg without its own segment borrow the sample of a neighbouring leg.
        windLegs.forEachIndexed { index, assessment ->
            // HIGH / SEVERE always render. CAUTION only renders when the exposure
            // match is verified structural and sourced from a bridge, causeway,
            // mountain pass or signed high-wind section.
            val isVerifiedStructural =
                assessment.exposureMatch.isVerifiedStructural &&
                    assessment.exposureMatch.sourceType in VERIFIED_HIGH_EXPOSURE_TYPES
            // A CAUTION leg with a verified OPEN_BRIDGE match renders, but a CAUTION leg that is
            // unverified or has another source type is skipped, as is any band other than HIGH,
            // SEVERE or CAUTION.
            val isHighExposure =
                assessment.effectiveRiskBand == WindRiskBand.HIGH ||
                    assessment.effectiveRiskBand == WindRiskBand.SEVERE ||
                    (assessment.effectiveRiskBand == WindRiskBand.CAUTION && isVerifiedStructural)
            if (!isHighExposure) return@forEachIndexed
            // Only HIGH, SEVERE or CAUTION get this far, so the else branch means CAUTION.
            val color = when (assessment.effectiveRiskBand) {
                WindRiskBand.SEVERE -> "#DC2626"
                WindRiskBand.HIGH -> "#EA580C"
                else -> "#F59E0B"
            }
            val segment = assessment.exposureMatch.segment
            val line = JSONArray()
            // The line uses the leg's own segment if it has one. Otherwise it runs from this
            // sample to the next, or from the previous sample to this one for the last leg. A lone
            // leg without a segment is skipped because a LineString needs two positions.
            if (segment != null) {
                line.put(JSONArray().put(segment.startLon).put(segment.startLat))
                line.put(JSONArray().put(segment.endLon).put(segment.endLat))
            } else if (index + 1 < windLegs.size) {
                line.put(JSONArray().put(assessment.sample.lon).put(assessment.sample.lat))
                line.put(JSONArray().put(windLegs[index + 1].sample.lon).put(windLegs[index + 1].sample.lat))
            } else if (index > 0) {
                line.put(JSONArray().put(windLegs[index - 1].sample.lon).put(windLegs[index - 1].sample.lat))
                line.put(JSONArray().put(assessment.sample.lon).put(assessment.sample.lat))
            } else {
                return@forEachIndexed
            }
            val geometry = JSONObject()
                .put("type", "LineString")
                .put("coordinates", line)
            features.put(
                JSONObject()
                    .put("type", "Feature")
                    .put("geometry", geometry)
                    .put(
                        "properties",
                        JSONObject()
                            .put("band", assessment.effectiveRiskBand.name)
                            .put("color", color),
                    ),
            )
        }
        if (features.length() == 0) return EMPTY_FC
        return JSONObject()
            .put("type", "FeatureCollection")
            .put("features", features)
            .toString()
    }

    /**
     * The tier is trimmed and lowercased before matching, so " Severe " maps to red, and unknown
     * tiers get amber.
     */
    private fun tierColorHex(tier: String): String = when (tier.trim().lowercase()) {
        "severe" -> "#DC2626"
        "hail" -> "#7C3AED"
        else -> "#F59E0B"
    }

    /**
     * Check order matters: flash flood wins first, and a road-closure check overrides severity, so
     * a Severe alert needing a closure check gets #D97706 rather than red.
     */
    private fun capAlertColorHex(alert: BomCapAlert): String {
        if (alert.floodClass.equals("FLASH_FLOOD", ignoreCase = true)) return "#DC2626"
        if (alert.requiresRoadClosureCheck) return "#D97706"
        if (alert.severity.equals("Extreme", ignoreCase = true) || alert.severity.equals("Severe", ignoreCase = true)) {
            return "#DC2626"
        }
        return "#F59E0B"
    }

    @Throws(JSONException::class)
    private fun polygonFeature(ring: List<GeoPoint>, props: Map<String, Any>): JSONObject {
        val coords = JSONArray()
        // GeoJSON orders each position as longitude then latitude.
        ring.forEach { point ->
            coords.put(JSONArray().put(point.lon).put(point.lat))
        }
        // Close the ring if the last point differs from the first.
        val first = ring.first()
        val last = ring.last()
        // A GeoJSON linear ring must end on its starting position. circlePolygon never repeats its
        // first point, so its rings always gain the closing point here.
        if (first.lat != last.lat || first.lon != last.lon) {
            coords.put(JSONArray().put(first.lon).put(first.lat))
        }
        val geometry = JSONObject()
            .put("type", "Polygon")
            .put("coordinates", JSONArray().put(coords))
        val propertiesJson = JSONObject()
        props.forEach { (key, value) -> propertiesJson.put(key, value) }
        return JSONObject()
            .put("type", "Feature")
            .put("geometry", geometry)
            .put("properties", propertiesJson)
    }

    /**
     * Approximates a circle on a flat local projection, at about 111.132 km per degree of
     * latitude, with longitude degrees widening by 1/cos(lat). For a 2 km radius at latitude -33,
     * latDelta is about 0.0180° and lonDelta is 2/(111.32 × 0.839), about 0.0214°.
     */
    internal fun circlePolygon(
        centerLat: Double,
        centerLon: Double,
        radiusKm: Double,
        steps: Int,
    ): List<GeoPoint> {
        val ring = ArrayList<GeoPoint>(steps + 1)
        val latRad = Math.toRadians(centerLat)
        val latDeltaDeg = radiusKm / 111.132
        // The cosine is floored at 0.10 so lonDelta stays finite near the poles: at latitude 89.9
        // the divisor is 11.132 instead of nearly zero.
        val lonDeltaDeg = radiusKm / (111.320 * cos(latRad).coerceAtLeast(0.10))
        // Exactly `steps` points are produced and the start is not repeated. Angle 0 lies due east
        // of the centre, and points proceed counter-clockwise.
        for (i in 0 until steps) {
            val angle = (2.0 * Math.PI * i) / steps
            ring.add(
                GeoPoint(
                    lat = centerLat + latDeltaDeg * sin(angle),
                    lon = centerLon + lonDeltaDeg * cos(angle),
                ),
            )
        }
        return ring
    }

    /**
     * This one string constant is shared by every builder's empty-result path.
     */
    const val EMPTY_FC = "{\"type\":\"FeatureCollection\",\"features\":[]}"
}
