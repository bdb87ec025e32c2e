/*
 * Decides, for each live position update, whether the displayed marker sits on the recorded trail
 * or at the raw position. It projects the raw fix onto the trail near the segment last snapped to
 * and applies hysteresis between entering and leaving the snap. When the anchored match stays too
 * far away, it falls back to a whole-trail projection. State persists between update calls, and
 * reset clears it.
 */
package studio.calvaro.hitchnav.tools.tracer

class TrailDisplaySnapper(
    val snapEnterMeters: Double = 5.0,
    val snapExitMeters: Double = 7.0,
    val alongTrailWindowMeters: Double = 20.0,
) {
    /**
     * Keeps its value across calls, which is what makes the enter/exit hysteresis work.
     */
    var isSnapped: Boolean = false
        private set

    private var lastRawLat: Double? = null
    private var lastRawLon: Double? = null
    /**
     * Anchors the windowed search; it is set only while snapped and cleared only by reset.
     */
    private var lastSegmentIndex: Int? = null
    /**
     * Counts moved updates in which the anchored projection lies beyond the exit distance.
     */
    private var offWindowTicks: Int = 0

    fun reset() {
        isSnapped = false
        lastSegmentIndex = null
        offWindowTicks = 0
        lastRawLat = null
        lastRawLon = null
    }

    /**
     * Update snap state for the live preview, with hysteresis between
     * [snapEnterMeters] and [snapExitMeters].
     *
     * @param trail full recorded polyline in the order it was walked.
     */
    fun update(
        rawLat: Double,
        rawLon: Double,
        trail: List<TracerPoint>,
        headingDeg: Double? = null,
    ): SnappedDisplayPoint {
        // Off-window ticks only count when the raw position actually changed.
        val unchangedRaw = lastRawLat == rawLat && lastRawLon == rawLon
        lastRawLat = rawLat
        lastRawLon = rawLon

        var proj =
            TracerGeometry.projectOntoPolylineWindowed(
                rawLat,
                rawLon,
                trail,
                anchorSegmentIndex = lastSegmentIndex,
                windowMeters = alongTrailWindowMeters,
                headingDeg = headingDeg,
                maxAlignedDistMeters = snapExitMeters,
            )

        // With no projection, all state is dropped and the raw point is returned with an infinite
        // distance.
        if (proj == null) {
            reset()
            return SnappedDisplayPoint(rawLat, rawLon, isSnapped = false, distanceToTrailMeters = Double.POSITIVE_INFINITY)
        }

        // Only an anchored search can drift off: each update beyond the exit distance adds a tick,
        // but a repeated identical fix does not, so a stationary device never builds up ticks.
        if (lastSegmentIndex != null && proj.distanceMeters > snapExitMeters) {
            if (!unchangedRaw) {
                offWindowTicks++
            }
            val anchored = proj
            // Example: three moved updates at 9 m from the anchored match, or a single update at
            // 16 m, trigger a whole-trail search.
            val recoverNeeded = offWindowTicks >= 3 || proj.distanceMeters > 15.0
            if (recoverNeeded) {
                val global =
                    TracerGeometry.projectOntoPolylineWindowed(
                        rawLat,
                        rawLon,
                        trail,
                        anchorSegmentIndex = null,
                        headingDeg = headingDeg,
                        maxAlignedDistMeters = snapExitMeters,
                    )
                // The global match replaces the anchored one only if it is strictly closer, and
                // only then is the tick count cleared.
                if (global != null && global.distanceMeters < anchored.distanceMeters) {
                    proj = global
                    offWindowTicks = 0
                }
            }
        } else {
            offWindowTicks = 0
        }

        // Example with defaults: unsnapped at 6 m stays unsnapped, snapped at 6 m stays snapped,
        // and snapped at 7.5 m releases.
        isSnapped = if (isSnapped) proj.distanceMeters <= snapExitMeters else proj.distanceMeters <= snapEnterMeters

        if (isSnapped) {
            // The anchor is left unchanged while unsnapped, so the next windowed search still
            // starts from the last snapped segment.
            lastSegmentIndex = proj.segmentIndex
        }

        return if (isSnapped) {
            SnappedDisplayPoint(proj.lat, proj.lon, isSnapped = true, distanceToTrailMeters = proj.distanceMeters)
        } else {
            SnappedDisplayPoint(rawLat, rawLon, isSnapped = false, distanceToTrailMeters = proj.distanceMeters)
        }
    }
}
