/*
 * Holds one immutable picture of the driver's position, motion and surrounding context, with each
 * optional source left null or empty when unknown. The derived properties read only the position
 * and speed fields, so callers can ask whether a usable fix exists and whether the car is moving
 * without repeating those checks. A new picture is built by constructing or copying, never by
 * changing this one.
 */
package studio.calvaro.hitchnav.core.voice.reasoning

/**
 * Snapshot of where the driver is and what is known about it. Read-only after
 * construction.
 *
 * Every field is optional-by-design: `null` means "this input isn't known
 * right now, don't assume".
 */
data class HitchContextSnapshot(
    /** Latitude; [Double.NaN] when no fix has arrived yet. */
    val lat: Double = Double.NaN,
    val lon: Double = Double.NaN,
    /** Horizontal accuracy in metres. NaN if no fix. */
    val accuracyMeters: Double = Double.NaN,
    /** km/h at fix time. 0.0 for a stationary state. */
    val speedKmh: Double = 0.0,
    /** Degrees, or [Double.NaN] if unknown. */
    val headingDeg: Double = Double.NaN,
    /** Epoch millis of the fix that built this snapshot. 0 when no fix yet. */
    val fixTimestampMs: Long = 0L,

    val isNavigating: Boolean = false,

    val route: RouteContext? = null,
    val rig: RigContext? = null,
    val dusk: DuskContext? = null,
    val coverage: CoverageContext? = null,
    val roadside: RoadsideContext? = null,
    /** Name of the road under the car, null when unknown. */
    val roadName: String? = null,

    /**
     * Posted speed limit on the road under the car, km/h; null when nothing is
     * matched.
     */
    val postedSpeedLimitKmh: Int? = null,

    /** When the car is currently inside an active school-zone window, the restricted km/h. */
    val activeSchoolZoneKmh: Int? = null,

    /** Name of the closest town the driver is currently near; null when none is matched. */
    val nearestTownName: String? = null,

    /** Distance from [nearestTownName] in km. Null when no town is matched. */
    val nearestTownDistanceKm: Double? = null,

    /** Upcoming low-clearance warnings, nearest first; empty when there are none. */
    val upcomingClearances: List<UpcomingConstraint> = emptyList(),

    /** Titles of unread operator notices; empty when there's nothing unread. */
    val unreadNoticeTitles: List<String> = emptyList(),

    /** The turn instruction last given to the driver. */
    val lastTurn: LastTurnContext = LastTurnContext(),
) {
    /**
     * Both coordinates must be finite, and the exact point (0.0, 0.0) is rejected, so the default
     * NaN snapshot and a zero-filled position both report no fix; lat 0.0 with lon 12.5 still
     * counts as a fix.
     */
    val hasFix: Boolean get() = lat.isFinite() && lon.isFinite() && (lat != 0.0 || lon != 0.0)
    /**
     * The comparison is strict: 4.9 km/h is stationary and 5.0 km/h is moving. A NaN speed
     * compares false, so it reads as moving.
     */
    val isStationary: Boolean get() = speedKmh < STATIONARY_SPEED_KMH
    /**
     * Always the exact opposite of isStationary.
     */
    val isMoving: Boolean get() = !isStationary

    /**
     * EMPTY has no fix and a speed of 0.0, so it reports no fix and stationary.
     */
    companion object {
        /** Below this km/h the driver is treated as stopped. */
        const val STATIONARY_SPEED_KMH = 5.0

        /** Snapshot with every field at its default. */
        val EMPTY = HitchContextSnapshot()
    }
}
