/*
 * Supplies the storm radar map with fixed tile and animation settings, a way to choose which style
 * layer the satellite imagery goes against, and the attribution text. It also picks the radar
 * sites near a campsite, ordered nearest first, and builds a square-ish camera box around a point.
 * Frame timestamps become short labels. Every function is a pure calculation on its inputs, so
 * callers may invoke them in any order.
 */
package studio.calvaro.hitchnav.tools.weather

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.cos
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.LatLngQuad
import studio.calvaro.hitchnav.core.data.GeoPoint
import studio.calvaro.hitchnav.core.data.RadarCoverageSite
import studio.calvaro.hitchnav.core.data.RadarFrameBounds
import studio.calvaro.hitchnav.core.data.RadarSiteStatus
import studio.calvaro.hitchnav.core.guardian.StormAndWindRiskEngine

internal object StormRadarMapHelpers {
    /**
     * The map library fills the z, y and x placeholders for each tile; here y comes before x in
     * the path.
     */
    const val EOX_SATELLITE_URL_TEMPLATE: String =
        "https://tiles.maps.eox.at/wmts/1.0.0/s2cloudless_3857/default/g/{z}/{y}/{x}.jpg"
    const val EOX_TILE_SIZE: Int = 256
    const val EOX_MIN_ZOOM: Float = 0f
    const val EOX_MAX_ZOOM: Float = 14f
    const val RADAR_OPACITY: Float = 0.72f
    const val MAX_COMBINED_TOWERS: Int = 4
    const val NEARBY_RADAR_MAX_KM: Double = 380.0
    const val FRAME_STEP_MS: Long = 650L
    const val LAST_FRAME_PAUSE_MS: Long = 1200L

    /**
     * Matched as substrings of the lowercased layer id, so an id containing "road" also counts.
     */
    private val roadOrOverlayKeywords = listOf(
        "road",
        "highway",
        "motorway",
        "trunk",
        "primary",
        "secondary",
        "street",
        "transport",
        "bridge",
        "tunnel",
        "rail",
        "aeroway",
        "boundary",
        "admin",
        "place",
        "label",
    )

    /**
     * The first qualifying layer in list order wins: a symbol layer, or one whose id holds a
     * keyword. Ids with this app's own prefixes are never chosen, and the result is null when
     * nothing qualifies.
     */
    fun findSatelliteAnchorLayerId(layers: List<Pair<String, String>>): String? =
        layers.firstOrNull { (id, type) ->
            if (id.startsWith("hitchnav-") || id.startsWith("storm-satellite-")) return@firstOrNull false
            val lower = id.lowercase()
            type.equals("symbol", ignoreCase = true) ||
                roadOrOverlayKeywords.any { keyword -> lower.contains(keyword) }
        }?.first

    fun formatAttribution(satelliteEnabled: Boolean): String =
        if (satelliteEnabled) {
            "Radar © BOM · Sat © EOX"
        } else {
            "Radar © BOM"
        }

    /** The box that the bundled satellite image (R.drawable.sar_nsw) covers: New South Wales. */
    fun sarNswCoverageExtent(): RadarFrameBounds =
        RadarFrameBounds(GeoPoint(-28.0, 140.9), GeoPoint(-28.0, 153.7), GeoPoint(-37.6, 153.7), GeoPoint(-37.6, 140.9))

    fun toLatLngQuad(bounds: RadarFrameBounds): LatLngQuad =
        LatLngQuad(
            LatLng(bounds.nw.lat, bounds.nw.lon),
            LatLng(bounds.ne.lat, bounds.ne.lon),
            LatLng(bounds.se.lat, bounds.se.lon),
            LatLng(bounds.sw.lat, bounds.sw.lon),
        )

    /**
     * Keeps only active sites that have frame bounds and at least one frame. Each survivor is
     * paired with its great-circle distance in km, those beyond the limit are dropped, and the
     * rest are sorted nearest first.
     */
    fun nearbyActiveRadars(
        campLat: Double,
        campLon: Double,
        sites: List<RadarCoverageSite>,
        maxDistanceKm: Double = NEARBY_RADAR_MAX_KM,
    ): List<Pair<RadarCoverageSite, Double>> =
        sites
            .filter { it.status == RadarSiteStatus.ACTIVE && it.frameBounds != null && it.frames.isNotEmpty() }
            .map { site ->
                site to StormAndWindRiskEngine.haversineKm(campLat, campLon, site.lat, site.lon)
            }
            .filter { (_, km) -> km <= maxDistanceKm }
            .sortedBy { (_, km) -> km }

    /**
     * Same distance filter and sort as above, but every site counts whatever its status or frame
     * data.
     */
    fun nearbyAllRadars(
        campLat: Double,
        campLon: Double,
        sites: List<RadarCoverageSite>,
        maxDistanceKm: Double = NEARBY_RADAR_MAX_KM,
    ): List<Pair<RadarCoverageSite, Double>> =
        sites
            .map { site ->
                site to StormAndWindRiskEngine.haversineKm(campLat, campLon, site.lat, site.lon)
            }
            .filter { (_, km) -> km <= maxDistanceKm }
            .sortedBy { (_, km) -> km }

    /**
     * At latitude 60 with a radius of 111 km, latDelta is 1.0 and cos is 0.5, so lonDelta is 2.0.
     * Clamping cos at 0.25 stops the box widening without limit near the poles. Each delta is at
     * least 0.1 degree.
     */
    fun boundsForRadiusKm(lat: Double, lon: Double, radiusKm: Double): LatLngBounds {
        // About 111 km per degree; longitude degrees shrink with the cosine of the latitude.
        val latDelta = (radiusKm / 111.0).coerceAtLeast(0.1)
        val lonDelta = (radiusKm / (cos(Math.toRadians(lat)).coerceAtLeast(0.25) * 111.0))
            .coerceAtLeast(0.1)
        return LatLngBounds.Builder()
            .include(LatLng(lat - latDelta, lon - lonDelta))
            .include(LatLng(lat + latDelta, lon + lonDelta))
            .build()
    }

    fun formatRelativeFrameAge(obsTimeEpochMs: Long, nowMs: Long = System.currentTimeMillis()): String {
        if (obsTimeEpochMs <= 0L) return ""
        // A future timestamp clamps to zero age; whole minutes round down.
        val ageMinutes = ((nowMs - obsTimeEpochMs).coerceAtLeast(0L)) / 60_000L
        return when {
            // An age of 90 seconds gives 1 minute, shown as "Just now"; 150 seconds gives "2m
            // ago".
            ageMinutes <= 1 -> "Just now"
            else -> "${ageMinutes}m ago"
        }
    }

    fun formatFrameAgeAndTime(obsTimeEpochMs: Long, nowMs: Long = System.currentTimeMillis()): String {
        if (obsTimeEpochMs <= 0L) return "Timestamp unavailable"
        val ageMinutes = ((nowMs - obsTimeEpochMs).coerceAtLeast(0L)) / 60_000L
        val clock = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(obsTimeEpochMs))
        // Up to 2 whole minutes counts as "Live", one minute longer than the relative label
        // allows.
        val agePart = if (ageMinutes <= 2) "Live" else "${ageMinutes}m ago"
        return "$agePart · $clock"
    }
}
