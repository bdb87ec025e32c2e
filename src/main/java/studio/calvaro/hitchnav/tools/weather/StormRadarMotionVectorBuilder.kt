/*
 * Turns tracked storm cells into map-ready motion arrows. Cells are filtered, ranked strongest
 * first, and thinned so that weaker nearby cells are dropped. Each surviving cell is then
 * projected along its heading to a tip point. Every vector yields four GeoJSON features: a narrow
 * cone polygon, an origin point, an origin-to-tip line and a tip point. These go into four
 * separate FeatureCollection strings, which are returned together with the vectors.
 * destinationPoint does all spherical projection, for tips and cone edges alike, and severityRank
 * both orders cells and sets their severity label.
 */
package studio.calvaro.hitchnav.tools.weather

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject
import studio.calvaro.hitchnav.core.data.TrackedStormCell
import studio.calvaro.hitchnav.core.guardian.StormAndWindRiskEngine

/**
 * Builds Storm Radar motion vectors from continuous tracking `TrackedStormCell` state.
 *
 * Uses `speedKmh` for projected length and `maxRank` / `tier` for per-cell severity
 * (`moderate` / `severe`).
 */
internal object StormRadarMotionVectorBuilder {

    /** Cells slower than this speed (km/h) are skipped. */
    const val MIN_SPEED_KMH = 8.0

    /** Minimum drawn vector length (km). */
    const val MIN_VISUAL_LENGTH_KM = 24.0

    /** Maximum drawn vector length (km). */
    const val MAX_VISUAL_LENGTH_KM = 50.0

    /** Cells closer than this distance (km) to an already kept, stronger cell are dropped. */
    const val THINNING_RADIUS_KM = 15.0

    /** Half-angle of the motion cone (degrees). */
    const val CONE_HALF_ANGLE_DEG = 8.0

    /**
     * Mean Earth radius, used to turn a distance in km into an angular distance in radians.
     */
    private const val EARTH_RADIUS_KM = 6371.0

    /**
     * @param cells Active continuous-tracking cells.
     * @param projectionMinutes Projection horizon; length = speedKmh * (minutes / 60), clamped to the visual range.
     */
    fun build(
        cells: List<TrackedStormCell>,
        projectionMinutes: Double = 30.0,
    ): StormMotionGeoJson {
        // Quasi-stationary, slow or non-finite cells are removed before sorting, so later
        // trigonometry never sees NaN or infinity. The sort puts severe before moderate, then
        // higher maxRank, then faster cells.
        val eligible = cells.filter { cell ->
            !cell.isQuasiStationary &&
                cell.speedKmh.isFinite() &&
                cell.speedKmh >= MIN_SPEED_KMH &&
                cell.headingDeg.isFinite() &&
                cell.centerLat.isFinite() &&
                cell.centerLon.isFinite()
        }.sortedWith(
            compareByDescending<TrackedStormCell> { severityRank(it) }
                .thenByDescending { it.maxRank }
                .thenByDescending { it.speedKmh }
        )

        // Greedy thinning that depends on the sort order: the first cell of a cluster wins, and
        // any later cell within 15 km of a kept cell is dropped.
        val thinned = mutableListOf<TrackedStormCell>()
        for (candidate in eligible) {
            // Candidates are checked only against kept cells. A dropped cell never suppresses
            // another, so two cells 20 km apart can both survive even if a dropped cell lay
            // between them.
            val nearExisting = thinned.any { kept ->
                StormAndWindRiskEngine.haversineKm(
                    kept.centerLat,
                    kept.centerLon,
                    candidate.centerLat,
                    candidate.centerLon,
                ) < THINNING_RADIUS_KM
            }
            if (!nearExisting) thinned.add(candidate)
        }

        val vectors = thinned.map { cell ->
            val bearing = ((cell.headingDeg % 360.0) + 360.0) % 360.0
            // Distance covered over the projection horizon. At the default 30 minutes, 60 km/h
            // gives 30 km.
            val rawLength = cell.speedKmh * (projectionMinutes / 60.0)
            // Keeps arrows readable. At 30 km/h, 15 km is raised to 24, and at 120 km/h, 60 km is
            // capped at 50.
            val lengthKm = rawLength.coerceIn(MIN_VISUAL_LENGTH_KM, MAX_VISUAL_LENGTH_KM)
            val (tipLat, tipLon) = destinationPoint(
                latDeg = cell.centerLat,
                lonDeg = cell.centerLon,
                bearingDeg = bearing,
                distanceKm = lengthKm,
            )
            // Severity label from the same rank used for sorting: rank 2 is "severe" and anything
            // else is "moderate".
            val severity = if (severityRank(cell) >= 2) "severe" else "moderate"
            StormMotionVector(
                cellId = cell.id,
                originLat = cell.centerLat,
                originLon = cell.centerLon,
                tipLat = tipLat,
                tipLon = tipLon,
                bearingDeg = bearing,
                projectedLengthKm = lengthKm,
                speedKmh = cell.speedKmh,
                severity = severity,
            )
        }

        // One array per layer, so each geometry type ends up in its own FeatureCollection.
        val coneFeatures = JSONArray()
        val originFeatures = JSONArray()
        val lineFeatures = JSONArray()
        val tipFeatures = JSONArray()

        for (vector in vectors) {
            // Cone edges are 8 degrees either side of the heading, wrapped into [0, 360). Bearing
            // 5 gives left 357 and right 13, and bearing 355 gives right 3.
            val left = (vector.bearingDeg - CONE_HALF_ANGLE_DEG + 360.0) % 360.0
            val right = (vector.bearingDeg + CONE_HALF_ANGLE_DEG) % 360.0
            val (leftLat, leftLon) = destinationPoint(
                vector.originLat,
                vector.originLon,
                left,
                vector.projectedLengthKm,
            )
            val (rightLat, rightLon) = destinationPoint(
                vector.originLat,
                vector.originLon,
                right,
                vector.projectedLengthKm,
            )

            // GeoJSON positions are lon, lat, which is the reverse of destinationPoint's pair. The
            // ring runs origin, left edge, tip, right edge and back to origin, because a Polygon
            // ring must end on its first position.
            val ring = JSONArray()
                .put(JSONArray().put(vector.originLon).put(vector.originLat))
                .put(JSONArray().put(leftLon).put(leftLat))
                .put(JSONArray().put(vector.tipLon).put(vector.tipLat))
                .put(JSONArray().put(rightLon).put(rightLat))
                .put(JSONArray().put(vector.originLon).put(vector.originLat))

            // Cone, origin and tip features carry cell_id and severity. Only the line also carries
            // speed_kmh, and only the tip carries bearing_deg.
            coneFeatures.put(
                JSONObject()
                    .put("type", "Feature")
                    .put(
                        "geometry",
                        JSONObject()
                            .put("type", "Polygon")
                            .put("coordinates", JSONArray().put(ring)),
                    )
                    .put(
                        "properties",
                        JSONObject()
                            .put("cell_id", vector.cellId)
                            .put("severity", vector.severity),
                    ),
            )

            originFeatures.put(
                JSONObject()
                    .put("type", "Feature")
                    .put(
                        "geometry",
                        JSONObject()
                            .put("type", "Point")
                            .put(
                                "coordinates",
                                JSONArray()
                                    .put(vector.originLon)
                                    .put(vector.originLat),
                            ),
                    )
                    .put(
                        "properties",
                        JSONObject()
                            .put("cell_id", vector.cellId)
                            .put("severity", vector.severity),
                    ),
            )

            // A straight two-point line from origin to tip at the clamped length, drawn inside the
            // cone.
            lineFeatures.put(
                JSONObject()
                    .put("type", "Feature")
                    .put(
                        "geometry",
                        JSONObject()
                            .put("type", "LineString")
                            .put(
                                "coordinates",
                                JSONArray()
                                    .put(JSONArray().put(vector.originLon).put(vector.originLat))
                                    .put(JSONArray().put(vector.tipLon).put(vector.tipLat)),
                            ),
                    )
                    .put(
                        "properties",
                        JSONObject()
                            .put("cell_id", vector.cellId)
                            .put("severity", vector.severity)
                            .put("speed_kmh", vector.speedKmh),
                    ),
            )

            tipFeatures.put(
                JSONObject()
                    .put("type", "Feature")
                    .put(
                        "geometry",
                        JSONObject()
                            .put("type", "Point")
                            .put(
                                "coordinates",
                                JSONArray()
                                    .put(vector.tipLon)
                                    .put(vector.tipLat),
                            ),
                    )
                    .put(
                        "properties",
                        JSONObject()
                            .put("cell_id", vector.cellId)
                            .put("bearing_deg", vector.bearingDeg)
                            .put("severity", vector.severity),
                    ),
            )
        }

        // Four serialized collections plus the vector objects, all built from the same thinned
        // list in the same order.
        return StormMotionGeoJson(
            conesGeoJson = coneFeatures.toFeatureCollection(),
            originsGeoJson = originFeatures.toFeatureCollection(),
            shaftsGeoJson = lineFeatures.toFeatureCollection(),
            tipsGeoJson = tipFeatures.toFeatureCollection(),
            vectors = vectors,
        )
    }

    /**
     * Wraps the receiver array as a FeatureCollection's features and serializes the result to a
     * JSON string.
     */
    private fun JSONArray.toFeatureCollection(): String =
        JSONObject().put("type", "FeatureCollection").put("features", this).toString()

    /**
     * Returns 2 when the trimmed, upper-cased tier is EXTREME or SEVERE, or when maxRank is 4 or
     * more, and 1 otherwise. For example, " severe " becomes SEVERE and gives 2, while tier
     * "moderate" with maxRank 4 also gives 2.
     */
    private fun severityRank(cell: TrackedStormCell): Int {
        val tier = cell.tier.trim().uppercase()
        return if (tier == "EXTREME" || tier == "SEVERE" || cell.maxRank >= 4) 2 else 1
    }

    /**
     * Spherical destination given origin (deg), bearing (deg), and distance (km).
     */
    internal fun destinationPoint(
        latDeg: Double,
        lonDeg: Double,
        bearingDeg: Double,
        distanceKm: Double,
    ): Pair<Double, Double> {
        // Angular distance in radians. For example, 50 km / 6371 ≈ 0.00785.
        val delta = distanceKm / EARTH_RADIUS_KM
        val lat1 = Math.toRadians(latDeg)
        val lon1 = Math.toRadians(lonDeg)
        val theta = Math.toRadians(bearingDeg)

        // Spherical-law destination latitude. The clamp keeps floating-point rounding just beyond
        // ±1 from making asin return NaN.
        val lat2 = asin(
            (sin(lat1) * cos(delta) + cos(lat1) * sin(delta) * cos(theta)).coerceIn(-1.0, 1.0),
        )
        // Longitude offset from atan2, added to the starting longitude. The result is not wrapped,
        // so a tip that crosses the antimeridian can fall outside ±180.
        val lon2 = lon1 + atan2(
            sin(theta) * sin(delta) * cos(lat1),
            cos(delta) - sin(lat1) * sin(lat2),
        )
        val outLat = Math.toDegrees(lat2)
        val outLon = Math.toDegrees(lon2)
        // Returned as latitude first, which is why the GeoJSON code swaps the pair into lon, lat
        // order.
        return outLat to outLon
    }
}
