/*
 * Finds the wind exposure segment that best fits a GPS fix from a list the caller supplies, and
 * returns its data as a WindExposureMatch. lookupBestMatch measures each candidate with
 * distanceToSegmentM, drops those beyond the limit and scores bearing alignment with
 * axialBearingDiffDeg before ranking the survivors. distanceToSegmentM takes the smaller of a
 * flat-plane point-to-segment distance and a haversine distance to the stored midpoint. Every
 * function is pure and keeps no shared state.
 */
package studio.calvaro.hitchnav.core.data

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Looks up the best wind exposure match for a GPS point.
 *
 * This matcher performs no I/O. Callers provide the candidate segments.
 */
object WindExposureMatcher {
    const val DEFAULT_MAX_DISTANCE_M = 180.0
    /**
     * axialBearingDiffDeg returns 0..90, so this threshold splits that range into aligned and
     * misaligned.
     */
    const val ALIGNED_AXIAL_BEARING_DEG = 35.0

    fun lookupBestMatch(
        lat: Double,
        lon: Double,
        roadBearingDeg: Double?,
        candidates: List<WindExposureSegment>,
        maxDistanceM: Double = DEFAULT_MAX_DISTANCE_M,
    ): WindExposureMatch {
        data class ScoredCandidate(
            val segment: WindExposureSegment,
            val distanceM: Double,
            val bearingAligned: Boolean,
            val axialDiffDeg: Double,
        )

        // An empty list or a non-finite coordinate returns UNKNOWN before any distance is
        // computed.
        if (candidates.isEmpty() || !lat.isFinite() || !lon.isFinite()) {
            return WindExposureMatch.UNKNOWN
        }

        val nearby = candidates
            .mapNotNull { segment ->
                val distance = distanceToSegmentM(lat, lon, segment)
                // A candidate exactly at maxDistanceM is kept, because only a strictly greater
                // distance is dropped.
                if (distance > maxDistanceM) return@mapNotNull null
                // Without a usable bearing every difference is 0.0, so the last tie-break never
                // separates candidates.
                val axialDiffDeg = if (roadBearingDeg != null && roadBearingDeg.isFinite()) {
                    axialBearingDiffDeg(roadBearingDeg, segment.roadBearingDeg)
                } else {
                    0.0
                }
                ScoredCandidate(
                    segment = segment,
                    distanceM = distance,
                    // Without a usable road bearing every candidate counts as aligned.
                    bearingAligned = roadBearingDeg == null ||
                        !roadBearingDeg.isFinite() ||
                        axialDiffDeg <= ALIGNED_AXIAL_BEARING_DEG,
                    axialDiffDeg = axialDiffDeg,
                )
            }
        // The ranking puts structure first, so a verified segment 150 m away beats an unverified
        // aligned one 10 m away.
        if (nearby.isEmpty()) return WindExposureMatch.UNKNOWN

        // Prefer verified structural segments, then aligned bearings, then the nearest, then the smallest bearing difference.
        val best = nearby.minWith(
            compareByDescending<ScoredCandidate> { it.segment.isVerifiedStructural }
                .thenByDescending { it.bearingAligned }
                .thenBy { it.distanceM }
                .thenBy { it.axialDiffDeg }
        )
        val segment = best.segment

        // bearingDeg reports the segment's own bearing, not the caller's, and distanceM is the
        // distance that was measured.
        return WindExposureMatch(
            exposureClass = segment.exposureClass,
            exposureSeverity = segment.exposureSeverity,
            sourceType = segment.sourceType,
            isVerifiedStructural = segment.isVerifiedStructural,
            roadName = segment.roadName,
            roadBearingDeg = segment.roadBearingDeg,
            distanceMeters = best.distanceM,
            segment = segment,
        )
    }

    internal fun distanceToSegmentM(
        lat: Double,
        lon: Double,
        seg: WindExposureSegment,
    ): Double {
        val geometryDistance = pointToLineSegmentDistanceM(
            plat = lat,
            plon = lon,
            lat1 = seg.startLat,
            lon1 = seg.startLon,
            lat2 = seg.endLat,
            lon2 = seg.endLon,
        )
        // Taking the minimum lets a segment's midpoint bring it within range even when its
        // start-to-end line lies farther away.
        val midDistance = haversineMeters(lat, lon, seg.midLat, seg.midLon)
        return min(geometryDistance, midDistance)
    }

    /** Difference between two bearings treated as undirected axes, in the range 0..90 degrees. */
    internal fun axialBearingDiffDeg(a: Double, b: Double): Double {
        // Example a=10, b=350: -340+540=200, 200%360-180=20, so the result is 20. The +540 keeps
        // the remainder positive.
        val diff = abs(((a - b) % 360.0 + 540.0) % 360.0 - 180.0)
        return if (diff > 90.0) 180.0 - diff else diff
    }

    internal fun pointToLineSegmentDistanceM(
        plat: Double,
        plon: Double,
        lat1: Double,
        lon1: Double,
        lat2: Double,
        lon2: Double,
    ): Double {
        // Projects onto a local plane with the point at the origin, using 111132 m per degree of
        // latitude and 111320·cos(lat) m per degree of longitude.
        val meterPerDegLat = 111_132.0
        val cosLat = cos(Math.toRadians(plat))
        val x1 = (lon1 - plon) * 111_320.0 * cosLat
        val y1 = (lat1 - plat) * meterPerDegLat
        val x2 = (lon2 - plon) * 111_320.0 * cosLat
        val y2 = (lat2 - plat) * meterPerDegLat
        val dx = x2 - x1
        val dy = y2 - y1
        val len2 = dx * dx + dy * dy
        // Endpoints closer than about 1 mm are treated as a single point.
        if (len2 < 1e-6) return hypot(x1, y1)
        // Example: (-10,5) to (10,5) gives t=200/400=0.5, so the result is 5 m. Clamping t keeps
        // the nearest point on the segment.
        val t = (-(x1 * dx + y1 * dy) / len2).coerceIn(0.0, 1.0)
        return hypot(x1 + t * dx, y1 + t * dy)
    }

    internal fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val earth = 6_371_000.0
        val r1 = Math.toRadians(lat1)
        val r2 = Math.toRadians(lat2)
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(r1) * cos(r2) * sin(dLon / 2) * sin(dLon / 2)
        // Limiting a to 0..1 keeps asin defined when rounding pushes a outside that range.
        return 2 * earth * asin(min(1.0, sqrt(a.coerceAtLeast(0.0))))
    }
}
