package studio.calvaro.hitchnav.tools.tracer

/**
 * A turn the walker is approaching on the sub-trail they're navigating.
 */
data class TrailTurnCue(
    /** Polyline index of the turn vertex. */
    val stepIndex: Int,
    /** Compass label of the turn — "north", "northeast", "east", etc. */
    val directionLabel: String,
    /** Ground-distance in meters from the walker to the turn vertex. */
    val distanceAheadMeters: Double,
    /** Turn angle at this vertex in degrees. */
    val turnAngleDeg: Double,
)
