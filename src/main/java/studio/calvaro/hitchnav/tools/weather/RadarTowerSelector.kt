/*
 * Picks a few radar sites around a user position so that they face different compass directions.
 * Each site gets a haversine distance and an initial bearing once, and the list is sorted nearest
 * first. Sites are then chosen in three passes: the nearest site in range, then the nearest
 * well-separated site in each other quadrant, then any remaining well-separated sites. When no
 * site is in range, only the single nearest site is returned.
 */
package studio.calvaro.hitchnav.tools.weather

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import studio.calvaro.hitchnav.core.data.RadarCoverageSite
import studio.calvaro.hitchnav.core.guardian.StormAndWindRiskEngine

object RadarTowerSelector {
    const val DEFAULT_MAX_COUNT = 4
    const val DEFAULT_MAX_DISTANCE_KM = 380.0
    const val DEFAULT_MIN_SEPARATION_KM = 90.0

    private enum class CompassQuadrant { NORTH, EAST, SOUTH, WEST }

    private data class Candidate(
        val site: RadarCoverageSite,
        val distanceKm: Double,
        val bearingDeg: Double,
        val quadrant: CompassQuadrant,
    )

    fun selectDirectionalRadarTowers(
        userLat: Double,
        userLon: Double,
        allTowers: List<RadarCoverageSite>,
        maxCount: Int = DEFAULT_MAX_COUNT,
        maxDistanceKm: Double = DEFAULT_MAX_DISTANCE_KM,
        minTowerSeparationKm: Double = DEFAULT_MIN_SEPARATION_KM,
    ): List<RadarCoverageSite> {
        /**
         * This early return also keeps candidates non-empty, so candidates.first() below cannot
         * throw.
         */
        if (allTowers.isEmpty() || maxCount <= 0) return emptyList()
        val candidates = allTowers.map { site ->
            val distance = StormAndWindRiskEngine.haversineKm(userLat, userLon, site.lat, site.lon)
            val bearing = initialBearingDeg(userLat, userLon, site.lat, site.lon)
            Candidate(
                site = site,
                distanceKm = distance,
                bearingDeg = bearing,
                quadrant = quadrantOf(bearing),
            )
        }.sortedBy { it.distanceKm }

        /**
         * Filtering keeps the sort order, so first() and firstOrNull() pick the closest match.
         */
        val reachable = candidates.filter { it.distanceKm <= maxDistanceKm }
        if (reachable.isEmpty()) {
            // Nothing in range: fall back to the single nearest tower.
            return listOf(candidates.first().site)
        }
        val primary = reachable.first()
        val selected = mutableListOf(primary)
        val byQuadrant = reachable.groupBy { it.quadrant }
        // Add the nearest suitable tower from each of the other quadrants.
        for (quadrant in CompassQuadrant.entries) {
            if (selected.size >= maxCount) break
            // Quadrants are tried in the order NORTH, EAST, SOUTH, WEST. With maxCount 2 and a
            // primary in SOUTH, NORTH is tried first and wins if any of its sites passes.
            if (quadrant == primary.quadrant) continue
            byQuadrant[quadrant]?.firstOrNull { candidate ->
                candidate.site.productId != primary.site.productId &&
                    isFarEnoughFromSelected(selected, candidate, minTowerSeparationKm)
            }?.let(selected::add)
        }
        // Fill remaining slots with the nearest well-separated towers.
        if (selected.size < maxCount) {
            // usedIds keeps a site from being added twice. The separation test alone would let a
            // site through again when minTowerSeparationKm is zero, because its distance to
            // itself, 0, is >= 0.
            val usedIds = selected.map { it.site.productId }.toMutableSet()
            for (candidate in reachable) {
                if (selected.size >= maxCount) break
                if (candidate.site.productId in usedIds) continue
                if (isFarEnoughFromSelected(selected, candidate, minTowerSeparationKm)) {
                    selected.add(candidate)
                    usedIds.add(candidate.site.productId)
                }
            }
        }
        /**
         * This sort only reorders the output, farthest first; which sites are chosen was settled
         * above.
         */
        return selected.sortedByDescending { it.distanceKm }.map { it.site }
    }

    private fun isFarEnoughFromSelected(
        selected: List<Candidate>,
        candidate: Candidate,
        minTowerSeparationKm: Double,
    ): Boolean = selected.all { existing ->
        StormAndWindRiskEngine.haversineKm(
            existing.site.lat,
            existing.site.lon,
            candidate.site.lat,
            candidate.site.lon,
        ) >= minTowerSeparationKm
    }

    private fun quadrantOf(bearingDeg: Double): CompassQuadrant {
        // The Double remainder keeps the sign, so -390 becomes -30, then 330.
        val normalized = ((bearingDeg % 360.0) + 360.0) % 360.0
        return when {
            // Each quadrant is a 90-degree arc centred on its cardinal direction: 45.0 falls in
            // EAST and 315.0 in NORTH.
            normalized >= 315.0 || normalized < 45.0 -> CompassQuadrant.NORTH
            normalized < 135.0 -> CompassQuadrant.EAST
            normalized < 225.0 -> CompassQuadrant.SOUTH
            else -> CompassQuadrant.WEST
        }
    }

    /** Initial bearing from point 1 to point 2 in degrees (0 = north). */
    internal fun initialBearingDeg(
        lat1Deg: Double,
        lon1Deg: Double,
        lat2Deg: Double,
        lon2Deg: Double,
    ): Double {
        val lat1 = Math.toRadians(lat1Deg)
        val lat2 = Math.toRadians(lat2Deg)
        val dLon = Math.toRadians(lon2Deg - lon1Deg)
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        // atan2 gives -180..180 degrees; adding 360 and taking the remainder maps -90 (west) to
        // 270.
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }
}
