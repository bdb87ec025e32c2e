/*
 * Prepares a recorded trace for sharing by cutting distance off both ends, recomputing distance
 * and elevation change on what remains, and deciding whether sharing should be suggested at all.
 * The functions keep no state between calls. Stats are meant to be computed on the trimmed list,
 * so that they describe the polyline that is actually published.
 */
package studio.calvaro.hitchnav.tools.tracer

/**
 * Pure-function helpers for the trail-sharing flow.
 *
 *  1. [trimPrivacyEnds] — drops up to `trimMeters` of trace from each of
 *     the start and end of the recording. Default 30 m per side.
 *
 *  2. [computeTrailStats] — recomputes distance, elevation gain and loss
 *     on the trimmed polyline.
 *
 *  3. [shouldSuggestShare] — gate for suggesting a share. Skips tiny
 *     traces (< 500 m walk, < 1 km otherwise) and any RIG recording.
 */
object TrailSharePrep {

    /**
     * Walk forward from the head consuming samples until the cumulative
     * distance ≥ [trimMeters]; do the same from the tail. The returned
     * sub-list is everything in between and always keeps at least 4
     * points. If the input is too short, returns it unchanged.
     */
    fun trimPrivacyEnds(
        points: List<TracerPoint>,
        trimMeters: Double = 30.0,
    ): List<TracerPoint> {
        // Lists under 6 points come back unchanged, so a trim always has room to keep 4 points.
        if (points.size < 6) return points
        if (trimMeters <= 0.0) return points

        var startIdx = 0
        var consumed = 0.0
        // The lastIndex - 3 bound keeps at least 4 points from startIdx onward. The sample whose
        // step pushes consumed to trimMeters becomes the new start. For example, with samples 10 m
        // apart and 30 m to trim, startIdx stops at 3.
        while (startIdx < points.lastIndex - 3 && consumed < trimMeters) {
            startIdx += 1
            consumed += TracerGeometry.haversineMeters(
                points[startIdx - 1].lat, points[startIdx - 1].lon,
                points[startIdx].lat, points[startIdx].lon,
            )
        }

        var endIdx = points.size - 1
        consumed = 0.0
        // This mirrors the head walk from the tail, restarting the distance count at zero and
        // never coming within 3 indices of startIdx.
        while (endIdx > startIdx + 3 && consumed < trimMeters) {
            endIdx -= 1
            consumed += TracerGeometry.haversineMeters(
                points[endIdx + 1].lat, points[endIdx + 1].lon,
                points[endIdx].lat, points[endIdx].lon,
            )
        }

        // If too little is left in the middle, keep the untrimmed trace.
        if (endIdx - startIdx < 3) return points

        // endIdx is inclusive here, and the result is a subList view over the input list.
        return points.subList(startIdx, endIdx + 1)
    }

    /**
     * Recompute distance, gain, and loss on a (presumably trimmed) list.
     */
    fun computeTrailStats(points: List<TracerPoint>): TrailShareStats {
        if (points.size < 2) {
            return TrailShareStats(
                distanceMeters = 0.0,
                elevationGainMeters = 0.0,
                elevationLossMeters = 0.0,
                pointCount = points.size,
            )
        }
        val distance = TracerGeometry.polylineLengthMeters(points)
        var gain = 0.0
        var loss = 0.0
        var prevAlt: Double? = null
        for (p in points) {
            val alt = p.altM
            // A missing altitude clears the baseline, so any climb across the gap is not counted.
            if (alt == null) {
                prevAlt = null
                continue
            }
            val prior = prevAlt
            if (prior != null) {
                // Each delta compares consecutive samples only, so altitudes 100, 101, 103 give a
                // gain of 2, because the 1 m step is dropped.
                val delta = alt - prior
                // Changes within ±1.5 m are ignored as noise.
                if (delta > 1.5) gain += delta else if (delta < -1.5) loss += -delta
            }
            prevAlt = alt
        }
        return TrailShareStats(
            distanceMeters = distance,
            elevationGainMeters = gain,
            elevationLossMeters = loss,
            pointCount = points.size,
        )
    }

    /**
     * Should a share be suggested? Off for RIG trails and for short
     * traces.
     */
    fun shouldSuggestShare(
        mode: TracerTravelMode,
        categoryCode: String,
        distanceMeters: Double,
    ): Boolean {
        // RIG is matched case-insensitively and blocks the suggestion whatever the distance.
        if (categoryCode.equals("RIG", ignoreCase = true)) return false
        // The threshold is inclusive: a walk of exactly 500 m qualifies, while every other mode
        // needs 1000 m.
        val minMeters = if (mode == TracerTravelMode.WALK) 500.0 else 1000.0
        return distanceMeters >= minMeters
    }
}
