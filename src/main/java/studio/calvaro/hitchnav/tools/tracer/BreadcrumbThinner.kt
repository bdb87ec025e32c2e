/*
 * Thins a stream of location fixes into a capped breadcrumb trail. Each acceptFix call rejects
 * invalid, inaccurate or out-of-order fixes. In walk mode it also rejects fixes that imply too
 * high a speed, and holds far jumps until a nearby follow-up confirms them. A surviving fix is
 * appended only on a turn or after enough distance for the travel mode. The point list and the
 * pending jump fix carry state between calls, and reset clears both.
 */
package studio.calvaro.hitchnav.tools.tracer

import kotlin.math.abs

class BreadcrumbThinner(
    val walkSpacingMeters: Double = 2.5,
    val walkTurnMinMeters: Double = 1.5,
    val walkTurnAngleDeg: Double = 25.0,
    val walkMaxSpeedMps: Double = 4.5,
    val walkJumpGuardMeters: Double = 8.0,
    val walkJumpConfirmMeters: Double = 5.0,
    val driveSpacingMeters: Double = 20.0,
    val boatSpacingMeters: Double = 15.0,
    val maxAccuracyMeters: Double = 45.0,
    val maxPoints: Int = 2500
) {

    /**
     * Kept trail, oldest first; acceptFix never lets it grow beyond maxPoints.
     */
    private val points = mutableListOf<TracerPoint>()
    /**
     * Walk fix that jumped far from the last point and is awaiting confirmation. It is cleared by
     * reset, by a first point, by a speed rejection and by any walk fix that is not a far jump.
     */
    private var pendingJumpFix: TracerPoint? = null

    /**
     * Returns a copy, so callers cannot change the trail through it.
     */
    val currentPoints: List<TracerPoint>
        get() = points.toList()

    fun reset(initialPoints: List<TracerPoint> = emptyList()) {
        points.clear()
        pendingJumpFix = null
        // Keeps only the last maxPoints of the seeded list.
        points.addAll(initialPoints.takeLast(maxPoints))
    }

    fun acceptFix(
        lat: Double,
        lon: Double,
        speedKmh: Double,
        accuracyMeters: Double,
        timestampMs: Long,
        mode: TracerTravelMode = TracerTravelMode.WALK,
        altitudeMeters: Double? = null
    ): Boolean {
        if (!lat.isFinite() || !lon.isFinite() || (lat == 0.0 && lon == 0.0)) {
            return false
        }

        val last = points.lastOrNull()
        // Seconds since the last point; 0 when either timestamp is 0 or the new one is not later,
        // which selects the tightest walk accuracy limit.
        val dtSeconds = if (last != null && last.timestampMs > 0L && timestampMs > last.timestampMs) {
            (timestampMs - last.timestampMs) / 1000.0
        } else {
            0.0
        }

        // Walk mode relaxes accuracy as fixes get sparser: 8 s after the last point the limit is
        // 25 m, so a fix with 30 m accuracy is rejected.
        val accuracyLimit = if (mode == TracerTravelMode.WALK) {
            when {
                dtSeconds >= 12.0 -> 35.0
                dtSeconds >= 6.0 -> 25.0
                else -> 15.0
            }
        } else {
            maxAccuracyMeters
        }
        if (accuracyMeters > accuracyLimit) return false

        if (last == null) {
            pendingJumpFix = null
            points.add(TracerPoint(lat, lon, timestampMs, altitudeMeters))
            return true
        }

        // Repeated or earlier timestamps are dropped unless either timestamp is 0.
        if (last.timestampMs > 0L && timestampMs > 0L && timestampMs <= last.timestampMs) {
            return false
        }

        val distance = TracerGeometry.haversineMeters(last.lat, last.lon, lat, lon)

        if (mode == TracerTravelMode.WALK) {
            val walkDt = if (last.timestampMs > 0L && timestampMs > last.timestampMs) {
                (timestampMs - last.timestampMs) / 1000.0
            } else {
                0.0
            }
            // For example, 20 m in 2 s is 10 m/s, above the 4.5 m/s default, so the fix is
            // rejected.
            if (walkDt > 0 && (distance / walkDt) > walkMaxSpeedMps) {
                pendingJumpFix = null
                return false
            }

            // A far jump is held back until a following fix lands close to it.
            val canConfirmJump = walkDt == 0.0 || walkDt < 10.0
            if (distance > walkJumpGuardMeters && canConfirmJump) {
                val pending = pendingJumpFix
                val pendingDt = if (pending != null &&
                    pending.timestampMs > 0L &&
                    timestampMs > pending.timestampMs
                ) {
                    (timestampMs - pending.timestampMs) / 1000.0
                } else {
                    0.0
                }
                // For example, a fix 3 s after the pending one may land up to max(5, 3*2+3) = 9 m
                // away.
                val confirmLimit = maxOf(
                    walkJumpConfirmMeters,
                    pendingDt * 2.0 + 3.0
                )
                if (pending == null ||
                    (pending.timestampMs > 0L && timestampMs > 0L && timestampMs <= pending.timestampMs) ||
                    TracerGeometry.haversineMeters(
                        pending.lat,
                        pending.lon,
                        lat,
                        lon
                    ) > confirmLimit
                ) {
                    pendingJumpFix = TracerPoint(lat, lon, timestampMs, altitudeMeters)
                    return false
                }
                // Once confirmed, this fix, not the pending one, goes on to the turn and spacing
                // checks.
                pendingJumpFix = null
            } else {
                pendingJumpFix = null
            }
        }

        val spacingThreshold = when (mode) {
            TracerTravelMode.WALK -> walkSpacingMeters
            TracerTravelMode.DRIVE -> driveSpacingMeters
            TracerTravelMode.BOAT -> boatSpacingMeters
        }
        val minSpeed = when (mode) {
            TracerTravelMode.WALK -> 1.0
            TracerTravelMode.DRIVE -> 3.0
            TracerTravelMode.BOAT -> 2.0
        }

        // A turn needs two prior points, and the bearing change from the last leg to the new leg
        // must exceed the angle limit over at least the minimum turn distance.
        val turnDetected = points.size >= 2 && run {
            val prev = points[points.size - 2]
            val prevHeading = TracerGeometry.initialBearingDegrees(
                prev.lat,
                prev.lon,
                last.lat,
                last.lon
            )
            val newHeading = TracerGeometry.initialBearingDegrees(
                last.lat,
                last.lon,
                lat,
                lon
            )
            val turnAngle = abs(
                TracerGeometry.relativeArrowAngleDegrees(
                    newHeading,
                    prevHeading
                )
            )
            val turnMinMeters = if (mode == TracerTravelMode.WALK) walkTurnMinMeters else 8.0
            val turnAngleLimit = if (mode == TracerTravelMode.WALK) walkTurnAngleDeg else 25.0
            distance >= turnMinMeters && turnAngle > turnAngleLimit
        }

        // For example, driving 25 m at 2 km/h misses the 3 km/h minimum, and 25 m is short of 32 m
        // (20 × 1.6), so the fix is rejected.
        val shouldAppend = turnDetected ||
            distance >= spacingThreshold && speedKmh >= minSpeed ||
            distance >= spacingThreshold * 1.6

        if (!shouldAppend) return false

        if (points.size >= maxPoints) {
            points.removeAt(0)
        }
        points.add(TracerPoint(lat, lon, timestampMs, altitudeMeters))
        return true
    }
}
