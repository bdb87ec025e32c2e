/*
 * Builds and checks offline map packs for Australia, each described as a lat/lon bounding box with
 * a zoom range and an estimated size. Bounding boxes become tile counts by Web Mercator tile
 * indexing, and tile counts become MB at 14 KB per tile. The state catalog, the local-radius
 * builder and the corridor builders all produce AustralianMapRegion values. The coverage check and
 * the corridor planner sample route polylines by haversine distance and test each sample against
 * the boxes of completed packs. Metadata goes to and from JSON bytes, and the network helpers
 * reduce ConnectivityManager capabilities to an (online, unmetered) pair that feeds
 * canStartDownload and decideStartNavCorridorAction. The object keeps no state of its own; the
 * only persisted value is the Wi-Fi Only flag in SharedPreferences.
 */
package studio.calvaro.hitchnav.core.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.StatFs
import java.io.File
import java.util.Locale
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan
import org.json.JSONObject
import studio.calvaro.hitchnav.tools.nav.NavPolylineUtils

/**
 * Offline map packs: region catalog, size estimates, route corridor planning, pack metadata,
 * storage locations and network checks for downloads.
 */
object OfflineMapStorage {

    /**
     * Subdirectory created under the base directory that resolveMapsDir picks.
     */
    const val MAPS_DIR_NAME = "maps"

    /** Legacy tile directory name. */
    const val LEGACY_TILES_DIR_NAME = "tiles"

    /** Route corridor planning limits. */
    const val CORRIDOR_MAX_TILES = 450_000L
    /**
     * planRouteCorridor stops adding chunks at the first sample farther than this from the route
     * start, but only once at least one chunk exists.
     */
    const val CORRIDOR_MAX_KM = 380.0
    /**
     * Spacing of corridor samples. Each chunk is about 40 km tall (twice the half-width), so along
     * a north–south route consecutive chunks overlap by roughly 5 km.
     */
    const val CORRIDOR_STEP_KM = 35.0
    /**
     * Distance each chunk box reaches on every side of its sample point.
     */
    const val CORRIDOR_HALF_WIDTH_KM = 20.0
    /**
     * 14 days in milliseconds: 14 × 86,400,000 = 1,209,600,000.
     */
    const val ROUTE_CORRIDOR_EXPIRY_MS = 14L * 24L * 60L * 60L * 1000L

    /**
     * Fixed id, so every region from buildRouteCorridorRegion shares one id whatever the trip.
     */
    const val ROUTE_CORRIDOR_REGION_ID = "route_corridor_trip"

    /** Region id of the pack around the current location. */
    const val LOCAL_RADIUS_REGION_ID = "local_100km_surround"

    /** `pmtiles://` URI for a local pack file. */
    fun pmTilesFileUri(file: File): String {
        return "pmtiles://file://${file.absolutePath}"
    }

    /** SharedPreferences file name. */
    private const val PREFS_NAME = "hitchnav_prefs"

    /** Wi‑Fi Only preference key; defaults to true. */
    const val PREF_WIFI_ONLY = "offline_maps_wifi_only"

    /**
     * Fixed state packs whose sizes are hand-set values, not results of estimateDownloadSizeMb;
     * buildCatalog appends them after the optional local pack.
     */
    val AUSTRALIAN_STATES: List<AustralianMapRegion> = listOf(
        AustralianMapRegion(
            id = "qld",
            name = "Queensland",
            coverageSubtitle = "Brisbane, Townsville, Cairns, Longreach, Winton & Mt Isa",
            southLat = -29.20,
            westLon = 137.95,
            northLat = -10.40,
            eastLon = 153.60,
            minZoom = 4.0,
            maxZoom = 11.0,
            estimatedSizeMb = 95,
        ),
        AustralianMapRegion(
            id = "nsw_act",
            name = "New South Wales & ACT",
            coverageSubtitle = "Sydney, Canberra, Dubbo, Broken Hill, Pacific & Hume Hwy",
            southLat = -37.550,
            westLon = 140.95,
            northLat = -28.100,
            eastLon = 153.68,
            minZoom = 4.0,
            maxZoom = 12.0,
            estimatedSizeMb = 175,
        ),
        AustralianMapRegion(
            id = "vic",
            name = "Victoria",
            coverageSubtitle = "Melbourne, Geelong, Mildura, Gippsland & Great Ocean Rd",
            southLat = -39.200,
            westLon = 140.90,
            northLat = -33.950,
            eastLon = 150.05,
            minZoom = 4.0,
            maxZoom = 12.0,
            estimatedSizeMb = 85,
        ),
        AustralianMapRegion(
            id = "sa",
            name = "South Australia",
            coverageSubtitle = "Adelaide, Port Augusta, Coober Pedy & Nullarbor East",
            southLat = -38.100,
            westLon = 128.95,
            northLat = -25.950,
            eastLon = 141.05,
            minZoom = 4.0,
            maxZoom = 11.0,
            estimatedSizeMb = 50,
        ),
        AustralianMapRegion(
            id = "wa",
            name = "Western Australia",
            coverageSubtitle = "Perth, Margaret River, Kalgoorlie, Broome & Pilbara",
            southLat = -35.200,
            westLon = 112.85,
            northLat = -13.700,
            eastLon = 129.05,
            minZoom = 4.0,
            maxZoom = 11.0,
            estimatedSizeMb = 105,
        ),
        AustralianMapRegion(
            id = "nt",
            name = "Northern Territory",
            coverageSubtitle = "Darwin, Katherine, Tennant Creek, Alice Springs & Uluru",
            southLat = -26.050,
            westLon = 128.95,
            northLat = -10.900,
            eastLon = 138.05,
            minZoom = 4.0,
            maxZoom = 11.0,
            estimatedSizeMb = 40,
        ),
        AustralianMapRegion(
            id = "tas",
            name = "Tasmania",
            coverageSubtitle = "Hobart, Launceston, Devonport, Cradle Mtn & East Coast",
            southLat = -43.700,
            westLon = 143.80,
            northLat = -39.500,
            eastLon = 148.55,
            minZoom = 4.0,
            maxZoom = 12.0,
            estimatedSizeMb = 38,
        ),
    )

    /** Reason a download cannot start, or null when it may start. */
    fun canStartDownload(wifiOnly: Boolean, isOnline: Boolean, isWifiAvailable: Boolean): String? {
        // Offline is checked first, so a device with no connection gets this message even when
        // Wi-Fi Only is on.
        if (!isOnline) {
            return "No internet connection. Connect to Wi-Fi or mobile data to download map packs."
        }
        // With Wi-Fi Only off, any online connection is enough.
        if (wifiOnly && !isWifiAvailable) {
            return "Wi-Fi Only is turned on. Connect to Wi-Fi or switch off Wi-Fi Only to download."
        }
        return null
    }

    /** Number of XYZ tiles covering the bbox over zoom levels [minZoom]..[maxZoom]. */
    fun estimateTileCount(
        southLat: Double,
        westLon: Double,
        northLat: Double,
        eastLon: Double,
        minZoom: Int,
        maxZoom: Int,
    ): Long {
        // Tiles are summed per zoom level, so each level up roughly quadruples the count for the
        // same box.
        var total = 0L
        for (z in minZoom..maxZoom) {
            // n is the tile count per axis at zoom z, e.g. 16 at z4; maxIdx is the last valid
            // index.
            val n = 2.0.pow(z.toDouble())
            val maxIdx = n.toInt() - 1
            // Longitude maps linearly to x; the clamp keeps an east edge of exactly 180° (which
            // gives n) on the last column.
            val xMin = ((westLon + 180.0) / 360.0 * n).toInt().coerceIn(0, maxIdx)
            val xMax = ((eastLon + 180.0) / 360.0 * n).toInt().coerceIn(0, maxIdx)
            // In Web Mercator y grows southward, so the north edge gives the smaller index.
            // Clamping latitude to ±85° keeps tan and 1/cos finite.
            val yMin = latToTileY(northLat.coerceIn(-85.0, 85.0), n).coerceIn(0, maxIdx)
            val yMax = latToTileY(southLat.coerceIn(-85.0, 85.0), n).coerceIn(0, maxIdx)
            // coerceAtLeast(1) counts at least one tile per level even for a degenerate or
            // inverted box; at z0 every box is 1×1 = 1 tile.
            total += (xMax - xMin + 1).coerceAtLeast(1).toLong() * (yMax - yMin + 1).coerceAtLeast(1)
        }
        return total
    }

    /** Estimated pack size at 14 KB per tile, at least 5 MB. */
    fun estimateDownloadSizeMb(
        southLat: Double,
        westLon: Double,
        northLat: Double,
        eastLon: Double,
        minZoom: Int,
        maxZoom: Int,
    ): Int {
        // Tiles × 14 KB ÷ 1024 = MB. For example, 1,000 tiles → 13.67 → 14 MB, and 100 tiles →
        // 1.37 → 1, which is raised to 5.
        val mb = estimateTileCount(southLat, westLon, northLat, eastLon, minZoom, maxZoom) * 14.0 / 1024.0
        return mb.roundToInt().coerceAtLeast(5)
    }

    /**
     * Converts a latitude to a tile row with y = (1 − ln(tan φ + sec φ)/π) / 2 · n, truncated
     * toward zero; latitude 0 gives n/2.
     */
    private fun latToTileY(lat: Double, n: Double): Int {
        val latRad = Math.toRadians(lat)
        return ((1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / PI) / 2.0 * n).toInt()
    }

    /**
     * Bbox of about [radiusKm] around [centerLat], [centerLon] (longitude span corrected for
     * latitude), zoom 5–13, clamped to Australia.
     */
    fun buildLocalRadiusRegion(
        centerLat: Double,
        centerLon: Double,
        radiusKm: Double = 100.0,
    ): AustralianMapRegion {
        // 111.32 km per degree of latitude, so 100 km ≈ 0.898°.
        val dLat = radiusKm / 111.32
        // A degree of longitude shrinks by cos(lat); the 0.25 floor caps the widening above about
        // 75.5°. At −27.5°, cos ≈ 0.887, so 100 km ≈ 1.013°.
        val dLon = radiusKm / (111.32 * cos(Math.toRadians(centerLat)).coerceAtLeast(0.25))
        var south = centerLat - dLat
        var west = centerLon - dLon
        var north = centerLat + dLat
        var east = centerLon + dLon
        // The size is estimated from the unclamped box, before the clamps below, and is then held
        // to 12–95 MB in the result.
        val sizeMb = estimateDownloadSizeMb(south, west, north, east, 5, 13)
        // radiusKm.toInt() truncates, so a radius of 100.9 is shown as 100 km.
        val name = "Around Current Location (${radiusKm.toInt()} km)"
        val sub = String.format(
            Locale.US,
            "High-detail street & town pack centered at %.2f, %.2f (z5–z13)",
            centerLat,
            centerLon,
        )
        // Clamping comes after the estimate and the subtitle, so the subtitle shows the true
        // centre while the stored box stays inside the Australian bounds.
        south = south.coerceIn(-45.0, -9.0)
        west = west.coerceIn(110.0, 156.0)
        north = north.coerceIn(-45.0, -9.0)
        east = east.coerceIn(110.0, 156.0)
        return AustralianMapRegion(
            id = LOCAL_RADIUS_REGION_ID,
            name = name,
            coverageSubtitle = sub,
            southLat = south,
            westLon = west,
            northLat = north,
            eastLon = east,
            minZoom = 5.0,
            maxZoom = 13.0,
            estimatedSizeMb = sizeMb.coerceIn(12, 95),
            kind = OfflineRegionKind.LOCAL_RADIUS,
        )
    }

    /**
     * Builds one bounding box over all trip stops inside Australia, padded by bufferKm. It returns
     * null when fewer than two such stops remain.
     */
    fun buildRouteCorridorRegion(
        tripTitle: String,
        stops: List<Pair<Double, Double>>,
        bufferKm: Double = 25.0,
    ): AustralianMapRegion? {
        val filtered = stops.filter { (lat, lon) ->
            lat in -45.0..-9.0 && lon in 110.0..156.0
        }
        // A single stop or none gives no corridor; stops outside the bounds are ignored, not
        // clamped.
        if (filtered.size < 2) return null

        val southRaw = filtered.minOf { it.first }
        val northRaw = filtered.maxOf { it.first }
        val westRaw = filtered.minOf { it.second }
        val eastRaw = filtered.maxOf { it.second }

        val dLat = bufferKm / 111.32
        val centerLat = (southRaw + northRaw) / 2.0
        // The longitude buffer uses the cosine at the box's mid-latitude for the whole box.
        val dLon = bufferKm / (111.32 * cos(Math.toRadians(centerLat)).coerceAtLeast(0.25))

        val south = (southRaw - dLat).coerceIn(-45.0, -9.0)
        val north = (northRaw + dLat).coerceIn(-45.0, -9.0)
        val west = (westRaw - dLon).coerceIn(110.0, 156.0)
        val east = (eastRaw + dLon).coerceIn(110.0, 156.0)

        // spanDeg is the larger of the latitude and longitude extents in degrees.
        val spanDeg = maxOf(north - south, east - west)
        // Boxes wider than 6° stop at zoom 10 instead of 11; a 4^z growth per level makes this the
        // main size lever. For example, an 8° span gives zoomMax 10.
        val zoomMax = if (spanDeg > 6.0) 10 else 11
        val estimatedMb = estimateDownloadSizeMb(south, west, north, east, minZoom = 5, maxZoom = zoomMax)
        // A blank or whitespace-only title becomes "Planned Trip".
        val title = tripTitle.trim().ifBlank { "Planned Trip" }

        // The stored size estimate is held to 8–180 MB.
        return AustralianMapRegion(
            id = ROUTE_CORRIDOR_REGION_ID,
            name = "Route Corridor: $title",
            coverageSubtitle = "${filtered.size} trip stops + ${bufferKm.toInt()} km corridor buffer (z5–z$zoomMax)",
            southLat = south,
            westLon = west,
            northLat = north,
            eastLon = east,
            minZoom = 5.0,
            maxZoom = zoomMax.toDouble(),
            estimatedSizeMb = estimatedMb.coerceIn(8, 180),
            kind = OfflineRegionKind.ROUTE_CORRIDOR,
        )
    }

    /**
     * Local-radius pack around the current position (when inside Australia), followed by
     * [AUSTRALIAN_STATES].
     */
    fun buildCatalog(
        currentLat: Double?,
        currentLon: Double?,
    ): List<AustralianMapRegion> {
        // The local pack, when present, is always first in the list.
        val list = ArrayList<AustralianMapRegion>()
        // Both coordinates must be present and inside the Australian bounds; otherwise the catalog
        // is just the states.
        if (currentLat != null && currentLon != null &&
            currentLat in -45.0..-9.0 && currentLon in 110.0..156.0
        ) {
            list.add(buildLocalRadiusRegion(currentLat, currentLon))
        }
        list.addAll(AUSTRALIAN_STATES)
        return list
    }

    /**
     * Serialises the region id, name, kind name, timestamp and subtitle as UTF-8 JSON;
     * corridorGroupId is written only when non-blank, and decodeMetadata reads its absence as "".
     */
    fun encodeMetadata(region: AustralianMapRegion, createdAtMs: Long = System.currentTimeMillis()): ByteArray =
        JSONObject().apply {
            put("regionId", region.id)
            put("name", region.name)
            put("kind", region.kind.name)
            put("createdAtMs", createdAtMs)
            put("coverageSubtitle", region.coverageSubtitle)
            if (region.corridorGroupId.isNotBlank()) put("corridorGroupId", region.corridorGroupId)
        }.toString().toByteArray(Charsets.UTF_8)

    fun decodeMetadata(bytes: ByteArray?): ParsedRegionMetadata? {
        // Null or zero-length input returns null without parsing.
        if (bytes == null || bytes.isEmpty()) return null
        // Malformed JSON throws inside runCatching and so yields null.
        return runCatching {
            val json = JSONObject(String(bytes, Charsets.UTF_8))
            val id = json.optString("regionId", "")
            // This return leaves decodeMetadata itself (runCatching is inline), so a missing or
            // blank regionId gives null.
            if (id.isBlank()) return null
            // valueOf throws on an unknown kind name; that, or a missing kind, falls back to
            // STATE.
            val kind = runCatching {
                OfflineRegionKind.valueOf(json.optString("kind", OfflineRegionKind.STATE.name))
            }.getOrDefault(OfflineRegionKind.STATE)
            // A missing name falls back to the id, a missing timestamp to 0, and a missing
            // subtitle or group id to "".
            ParsedRegionMetadata(
                regionId = id,
                name = json.optString("name", id),
                kind = kind,
                createdAtMs = json.optLong("createdAtMs", 0L),
                coverageSubtitle = json.optString("coverageSubtitle", ""),
                corridorGroupId = json.optString("corridorGroupId", ""),
            )
        }.getOrNull()
    }

    /**
     * Samples the route about every 10 km and counts a sample as covered when it lies inside any
     * completed pack's box, edges included.
     */
    fun checkRouteOfflineCoverage(
        routePoints: List<Pair<Double, Double>>,
        downloadedRegions: List<OfflineRegionUiState>,
    ): RouteOfflineCoverageResult {
        val sampled = sampleRoutePoints(routePoints, 10.0)
        if (sampled.isEmpty()) {
            return RouteOfflineCoverageResult(RouteOfflineCoverageStatus.NONE)
        }
        // Packs in any other download state give no coverage.
        val completed = downloadedRegions.filter { it.state == OfflineRegionDownloadState.COMPLETED }
        if (completed.isEmpty()) {
            return RouteOfflineCoverageResult(RouteOfflineCoverageStatus.NONE)
        }

        var covered = 0
        val groupIds = mutableSetOf<String>()
        for ((lat, lon) in sampled) {
            // The inclusive ranges assume south ≤ north and west ≤ east; an inverted box gives an
            // empty range and never matches.
            val hits = completed.filter { ui ->
                val r = ui.region
                lat in r.southLat..r.northLat && lon in r.westLon..r.eastLon
            }
            if (hits.isNotEmpty()) {
                covered += 1
                // Group ids are gathered only from corridor packs that cover some sample, so the
                // result lists only the groups this route actually uses.
                hits.forEach { ui ->
                    if (ui.region.kind == OfflineRegionKind.ROUTE_CORRIDOR && ui.region.corridorGroupId.isNotBlank()) {
                        groupIds.add(ui.region.corridorGroupId)
                    }
                }
            }
        }

        // sampled is non-empty here, so the first two cases cannot both hold. For example, with 12
        // samples, 12 covered → FULLY_COVERED, 0 → NONE, and 5 → PARTIAL.
        val status = when {
            covered == sampled.size -> RouteOfflineCoverageStatus.FULLY_COVERED
            covered == 0 -> RouteOfflineCoverageStatus.NONE
            else -> RouteOfflineCoverageStatus.PARTIAL
        }
        return RouteOfflineCoverageResult(status, groupIds.toList())
    }

    /** Keep current position, then points after the nearest active-route segment. */
    fun sliceRouteForward(
        routePoints: List<Pair<Double, Double>>,
        currentLat: Double?,
        currentLon: Double?,
    ): List<Pair<Double, Double>> {
        // With fewer than two points or no position, the route is returned unchanged.
        if (routePoints.size < 2 || currentLat == null || currentLon == null) return routePoints
        // NaN or infinite coordinates also return the route unchanged.
        if (!currentLat.isFinite() || !currentLon.isFinite()) return routePoints
        // When no snap is found, the whole route is kept.
        val snap = NavPolylineUtils.nearestSegmentAndProjection(currentLat, currentLon, routePoints)
            ?: return routePoints
        // Starts at the end vertex of the snapped segment. For 5 points and a snap on segment 1,
        // points 2–4 are kept; the clamp keeps the start inside the list.
        val fromIdx = (snap.segmentIndex + 1).coerceAtMost(routePoints.lastIndex)
        // The current position is prepended, so the sliced line starts where the user is rather
        // than at a route vertex behind them.
        return listOf(currentLat to currentLon) + routePoints.subList(fromIdx, routePoints.size)
    }

    fun planRouteCorridor(
        routeId: String,
        tripTitle: String,
        routePoints: List<Pair<Double, Double>>,
        completedRegions: List<OfflineRegionUiState>,
        tileBudget: Long = CORRIDOR_MAX_TILES,
        maxCorridorKm: Double = CORRIDOR_MAX_KM,
    ): CorridorPlan {
        // Characters outside [A-Za-z0-9_-] become "_" and at most 28 are kept; "trip 7/a" gives
        // "corridor_trip_7_a". Chunk ids append the sample index to this.
        val groupId = "corridor_" + routeId.replace(Regex("[^A-Za-z0-9_-]"), "_").take(28)
        val title = tripTitle.trim().ifBlank { "Planned Trip" }
        val completed = completedRegions.filter { it.state == OfflineRegionDownloadState.COMPLETED }
        val valid = routePoints.filter { (lat, lon) ->
            lat in -45.0..-9.0 && lon in 110.0..156.0
        }
        // Fewer than two in-bounds points give an empty, untruncated plan that still carries the
        // group id and title.
        if (valid.size < 2) {
            return CorridorPlan(groupId, title, emptyList(), 0L, 0, false, 0.0)
        }

        // Each sample carries its cumulative distance from the first valid point.
        val samples = sampleRoutePointsWithDistance(valid, CORRIDOR_STEP_KM)
        val chunks = mutableListOf<AustralianMapRegion>()
        var estTiles = 0L
        var truncated = false
        var cappedKm = 0.0

        for ((idx, pair) in samples.withIndex()) {
            val (lat, lon) = pair.first
            val distFromStart = pair.second
            // While every early sample is already covered, chunks stays empty and the distance cap
            // does not stop the loop.
            if (distFromStart > maxCorridorKm && chunks.isNotEmpty()) {
                truncated = true
                break
            }

            // Each chunk is a box about 20 km on each side of the sample, widened in longitude by
            // 1/cos(lat) and clamped to the Australian bounds.
            val dLat = CORRIDOR_HALF_WIDTH_KM / 111.32
            val dLon = CORRIDOR_HALF_WIDTH_KM / (111.32 * cos(Math.toRadians(lat)).coerceAtLeast(0.25))
            val south = (lat - dLat).coerceIn(-45.0, -9.0)
            val north = (lat + dLat).coerceIn(-45.0, -9.0)
            val west = (lon - dLon).coerceIn(110.0, 156.0)
            val east = (lon + dLon).coerceIn(110.0, 156.0)

            // The sample and the midpoints towards the chunk's north-east and south-west corners.
            val probes = listOf(
                lat to lon,
                (lat + north) * 0.5 to (lon + east) * 0.5,
                (lat + south) * 0.5 to (lon + west) * 0.5,
            )
            // A chunk is needed when any probe point lies outside every completed pack; a sample
            // covered only at its centre still gets a chunk.
            val needsChunk = probes.any { (probeLat, probeLon) ->
                completed.none { ui ->
                    val r = ui.region
                    probeLat in r.southLat..r.northLat && probeLon in r.westLon..r.eastLon
                }
            }
            if (needsChunk) {
                // Chunks span z0–z14, so the counts here are far larger than those of the catalog
                // packs.
                val tiles = estimateTileCount(south, west, north, east, minZoom = 0, maxZoom = 14)
                // Chunks after the first are counted at 75%.
                val adjustedTiles = if (chunks.isEmpty()) tiles else (tiles * 0.75).toLong()
                // The budget is checked before adding, and the first overflow ends planning;
                // chunks already added are kept and the plan is marked truncated.
                if (estTiles + adjustedTiles > tileBudget) {
                    truncated = true
                    break
                }

                // The MB figure comes from the adjusted tile count, with a floor of 2 MB per
                // chunk.
                val sizeMb = (adjustedTiles * 14.0 / 1024.0).roundToInt()
                chunks.add(
                    AustralianMapRegion(
                        id = "${groupId}_$idx",
                        name = "Trip: $title",
                        coverageSubtitle = "Auto route corridor (20 km buffer, z0–z14)",
                        southLat = south,
                        westLon = west,
                        northLat = north,
                        eastLon = east,
                        minZoom = 0.0,
                        maxZoom = 14.0,
                        estimatedSizeMb = sizeMb.coerceAtLeast(2),
                        kind = OfflineRegionKind.ROUTE_CORRIDOR,
                        corridorGroupId = groupId,
                    )
                )
                // The running total uses the adjusted counts, so it matches the chunk sizes above.
                estTiles += adjustedTiles
            }
            // Updated for covered samples too, so it records the distance of the last sample
            // processed, not the one that triggered truncation.
            cappedKm = distFromStart
        }

        // The total MB is 0 with no chunks and otherwise at least 2.
        return CorridorPlan(
            corridorGroupId = groupId,
            tripTitle = title,
            chunks = chunks,
            estimatedTiles = estTiles,
            estimatedMb = (estTiles * 14.0 / 1024.0).roundToInt().let { if (chunks.isEmpty()) 0 else it.coerceAtLeast(2) },
            isCappedToInitialSegment = truncated,
            coveredKm = cappedKm,
        )
    }

    /** Planner decision for Start Nav auto-corridor. */
    internal fun decideStartNavCorridorAction(
        coverageStatus: RouteOfflineCoverageStatus,
        planHasChunks: Boolean,
        isOnline: Boolean,
        isWifiAvailable: Boolean,
    ): StartNavCorridorAction {
        // Full coverage needs nothing, whatever the network state.
        if (coverageStatus == RouteOfflineCoverageStatus.FULLY_COVERED) {
            return StartNavCorridorAction.NONE_NEEDED
        }
        return when {
            // Offline is checked before planHasChunks, so an offline device warns even when the
            // plan is empty.
            !isOnline -> StartNavCorridorAction.WARN_OFFLINE
            !planHasChunks -> StartNavCorridorAction.NONE_NEEDED
            // An unmetered connection downloads automatically; otherwise the user is asked before
            // mobile data is used.
            isWifiAvailable -> StartNavCorridorAction.AUTO_WIFI_DOWNLOAD
            else -> StartNavCorridorAction.PROMPT_MOBILE_DATA
        }
    }

    /** Ids of route-corridor packs last updated more than [maxAgeMs] before [nowMs]. */
    fun findExpiredCorridorRegionIds(
        regions: List<OfflineRegionUiState>,
        nowMs: Long = System.currentTimeMillis(),
        maxAgeMs: Long = ROUTE_CORRIDOR_EXPIRY_MS,
    ): List<String> = regions.mapNotNull { ui ->
        if (ui.region.kind != OfflineRegionKind.ROUTE_CORRIDOR) return@mapNotNull null
        // Packs without an update time never expire.
        val updated = ui.lastUpdatedEpochMs ?: return@mapNotNull null
        // Strictly greater: a pack exactly 14 days old is kept.
        if (nowMs - updated > maxAgeMs) ui.region.id else null
    }

    /**
     * The same sampling without the distances.
     */
    internal fun sampleRoutePoints(routePoints: List<Pair<Double, Double>>, stepKm: Double): List<Pair<Double, Double>> =
        sampleRoutePointsWithDistance(routePoints, stepKm).map { it.first }

    /** Points inside Australia roughly every [stepKm], each with its distance from the start; always ends at the last point. */
    private fun sampleRoutePointsWithDistance(
        routePoints: List<Pair<Double, Double>>,
        stepKm: Double,
    ): List<Pair<Pair<Double, Double>, Double>> {
        // Out-of-bounds points are dropped before measuring, so distance runs straight between the
        // remaining neighbours across any gap.
        val valid = routePoints.filter { (lat, lon) ->
            lat in -45.0..-9.0 && lon in 110.0..156.0
        }
        if (valid.isEmpty()) return emptyList()
        // A single point is returned at distance 0.
        if (valid.size == 1) return listOf(valid.first() to 0.0)

        val out = mutableListOf<Pair<Pair<Double, Double>, Double>>()
        out.add(valid.first() to 0.0)
        var cumulative = 0.0
        var lastSampledKm = 0.0
        for (i in 1 until valid.size) {
            val a = valid[i - 1]
            val b = valid[i]
            cumulative += haversineKm(a.first, a.second, b.first, b.second)
            // Samples land only on vertices, so gaps can exceed stepKm. For example, vertices at
            // 0, 8 and 16 km with a step of 10 give samples at 0 and 16 km.
            if (cumulative - lastSampledKm >= stepKm) {
                out.add(b to cumulative)
                lastSampledKm = cumulative
            }
        }
        val last = valid.last()
        // The last point is appended with the total distance unless the loop already sampled it;
        // pairs compare by value.
        if (out.last().first != last) out.add(last to cumulative)
        return out
    }

    /**
     * Great-circle distance on a sphere of mean radius 6,371 km.
     */
    private fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val earthRadiusKm = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
        // The atan2 form keeps precision for both very short and near-antipodal distances.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return earthRadiusKm * c
    }

    /** Human-readable MB / GB size. */
    fun formatBytes(bytes: Long): String {
        // Zero or negative sizes show "0 MB".
        if (bytes <= 0L) return "0 MB"
        val mb = bytes / (1024.0 * 1024.0)
        // Binary units: 1,024 MB or more prints as GB with two decimals, 10 MB or more as a whole
        // number, and anything smaller with one decimal. For example, 5,242,880 bytes → "5.0 MB".
        return when {
            mb >= 1024.0 -> String.format(Locale.US, "%.2f GB", mb / 1024.0)
            mb >= 10.0 -> String.format(Locale.US, "%.0f MB", mb)
            else -> String.format(Locale.US, "%.1f MB", mb)
        }
    }

    /**
     * App-scoped **`maps/`** directory on external files storage, falling back to internal files.
     * Creates the directory when missing.
     */
    fun resolveMapsDir(context: Context): File {
        // Uses the application context when it can be obtained, otherwise the context passed in.
        val app = runCatching { context.applicationContext }.getOrNull() ?: context
        // getExternalFilesDir returns null when external storage is unavailable; internal filesDir
        // is used then.
        val base = runCatching { app.getExternalFilesDir(null) }.getOrNull() ?: app.filesDir
        val dir = File(base, MAPS_DIR_NAME)
        // A failed mkdirs is ignored and the File is still returned, so callers must handle a
        // missing directory.
        if (!dir.exists()) runCatching { dir.mkdirs() }
        return dir
    }

    /** Free bytes on the filesystem holding the app's files directory; 0 on failure. */
    fun queryAvailableDeviceBytes(context: Context): Long = runCatching {
        // Measures the volume holding filesDir; any exception gives 0.
        StatFs(context.filesDir.absolutePath).availableBytes
    }.getOrDefault(0L)

    /**
     * A missing key reads as true, so Wi-Fi Only is on by default.
     */
    fun isWifiOnlyEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(PREF_WIFI_ONLY, true)

    /**
     * apply() commits to memory at once and writes to disk in the background.
     */
    fun setWifiOnlyEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(PREF_WIFI_ONLY, enabled)
            .apply()
    }

    /**
     * Pure decision from network capability flags: (can reach internet, unmetered uplink).
     * A captive portal or missing internet capability yields (false, false).
     */
    internal fun evaluateNetworkCapabilities(
        hasInternet: Boolean,
        hasValidated: Boolean,
        hasWifi: Boolean,
        hasEthernet: Boolean,
        hasCellular: Boolean,
        hasNotMetered: Boolean,
        hasCaptivePortal: Boolean = false,
    ): Pair<Boolean, Boolean> {
        // No internet capability, or a captive portal, gives (false, false) before any transport
        // is considered.
        if (!hasInternet || hasCaptivePortal) return false to false
        // Wi-Fi and Ethernet count as unmetered even when flagged metered; the not-metered flag
        // counts only when no cellular transport is present.
        val isUnmetered = hasWifi ||
            hasEthernet ||
            (hasNotMetered && !hasCellular)
        // Any Wi-Fi, Ethernet or cellular transport counts as online without validation. For
        // example, unvalidated Wi-Fi with internet gives (true, true).
        return (hasValidated || hasCellular || hasWifi || hasEthernet) to isUnmetered
    }

    /**
     * Outcomes of decideStartNavCorridorAction.
     */
    enum class StartNavCorridorAction {
        NONE_NEEDED,
        AUTO_WIFI_DOWNLOAD,
        PROMPT_MOBILE_DATA,
        WARN_OFFLINE,
    }

    /**
     * (online, unmetered) for the active network; falls back to any validated internet network,
     * then to the active network's raw flags.
     */
    fun checkNetworkState(context: Context): Pair<Boolean, Boolean> {
        // Without a ConnectivityManager the result is (false, false).
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false to false
        val activeCaps = cm.activeNetwork?.let(cm::getNetworkCapabilities)
        if (activeCaps != null) {
            // The active network's result is used only when it counts as online; otherwise other
            // networks are tried.
            val scoped = evaluateCapabilities(activeCaps)
            if (scoped.first) return scoped
        }
        // If listing networks throws, an empty array skips the scan.
        val networks = runCatching { cm.allNetworks }.getOrDefault(emptyArray())
        for (n in networks) {
            val c = cm.getNetworkCapabilities(n) ?: continue
            if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            ) {
                // The first network with both INTERNET and VALIDATED is used, and its result still
                // passes through the evaluator, so a captive portal there gives (false, false).
                return evaluateCapabilities(c)
            }
        }
        // Last resort using the active network's raw flags, without the captive-portal or
        // validation checks.
        if (activeCaps != null) {
            val hasInternet = activeCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val isWifiEligible = activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                (activeCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) &&
                    !activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
            // Unmetered is reported only together with internet.
            return hasInternet to (hasInternet && isWifiEligible)
        }
        return false to false
    }

    /**
     * Reads the platform capability flags into plain booleans for evaluateNetworkCapabilities,
     * which makes the actual decision.
     */
    private fun evaluateCapabilities(caps: NetworkCapabilities): Pair<Boolean, Boolean> =
        evaluateNetworkCapabilities(
            hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
            hasValidated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            hasWifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
            hasEthernet = caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET),
            hasCellular = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
            hasNotMetered = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
            hasCaptivePortal = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL),
        )
}
