/*
 * Folds GPS fixes into a free-drive trip: a fix is kept as a breadcrumb once it is at least
 * MIN_STEP_METERS from the last one and not an impossible jump, and its distance is added to the
 * trip. While the rig stays within STATIONARY_RADIUS_METERS of one spot for STATIONARY_NOTIFY_MS,
 * the step asks once for the "still recording?" prompt; moving away clears it.
 */
package studio.calvaro.hitchnav.core.location

import studio.calvaro.hitchnav.core.guardian.GuardianDeadlineCalculator.haversineMeters

class StationaryTripGuard {
    private val points = ArrayList<TripBreadcrumbPoint>()
    private var totalMeters = 0.0
    private var anchor: TripBreadcrumbPoint? = null
    private var notified = false

    val distanceKm: Double get() = totalMeters / 1000.0
    val breadcrumbs: List<TripBreadcrumbPoint> get() = points.toList()

    fun reset() {
        points.clear()
        totalMeters = 0.0
        anchor = null
        notified = false
    }

    fun onFix(lat: Double, lon: Double, speedKmh: Float, timestampMs: Long): StationaryGuardStep {
        if (!lat.isFinite() || !lon.isFinite()) return StationaryGuardStep(false, 0.0, totalMeters, false, 0L)
        val here = TripBreadcrumbPoint(lat, lon, timestampMs)
        val last = points.lastOrNull()
        var added = 0.0
        val accepted = if (last == null) {
            true
        } else {
            val meters = haversineMeters(last.lat, last.lon, lat, lon)
            val seconds = ((timestampMs - last.timestampMs) / 1000.0).coerceAtLeast(1.0)
            val jump = meters / seconds * 3.6 > MAX_PLAUSIBLE_KMH
            (meters >= MIN_STEP_METERS && !jump).also { if (it) added = meters }
        }
        if (accepted) {
            points += here
            totalMeters += added
        }
        val a = anchor
        if (a == null || haversineMeters(a.lat, a.lon, lat, lon) > STATIONARY_RADIUS_METERS || speedKmh > STATIONARY_MAX_KMH) {
            anchor = here
            notified = false
        }
        val stillFor = timestampMs - (anchor?.timestampMs ?: timestampMs)
        val notify = !notified && stillFor >= STATIONARY_NOTIFY_MS
        if (notify) notified = true
        return StationaryGuardStep(accepted, added, totalMeters, notify, stillFor)
    }

    companion object {
        const val MIN_STEP_METERS = 10.0
        const val MAX_PLAUSIBLE_KMH = 250.0
        const val STATIONARY_RADIUS_METERS = 60.0
        const val STATIONARY_MAX_KMH = 3.0f
        const val STATIONARY_NOTIFY_MS = 15L * 60L * 1000L
    }
}
