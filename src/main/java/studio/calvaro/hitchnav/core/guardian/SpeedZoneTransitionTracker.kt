/*
 * Turns a stream of detected speed limits into announcements. The first valid reading while
 * driving becomes a silent baseline. A lower reading is confirmed and returned at once. A higher
 * reading is returned only when the same value is seen again at least holdDurationMs after it
 * first appeared. All state lives in the confirmed limit, one pending rise and that rise's start
 * time, so evaluate must be fed successive readings from one clock. reset makes the next valid
 * reading a silent baseline again.
 */
package studio.calvaro.hitchnav.core.guardian

/**
 * Confirms posted speed-zone increases before alerting.
 *
 * A change from one zone to a higher zone is held until the new value remains visible
 * for [holdDurationMs]. Decreases alert immediately.
 */
class SpeedZoneTransitionTracker(
    private val holdDurationMs: Long = DEFAULT_HOLD_DURATION_MS
) {
    private var confirmedLimitKmh: Int? = null
    private var pendingLimitKmh: Int? = null
    private var pendingSinceMs: Long = 0L
    private var hasBaseline = false

    fun reset() {
        hasBaseline = false
        confirmedLimitKmh = null
        pendingLimitKmh = null
        pendingSinceMs = 0L
    }

    /**
     * Returns a newly-confirmed limit when the Guardian should announce it: a lower limit
     * at once, a higher one after it has been held for [holdDurationMs]. Otherwise null.
     */
    fun evaluate(
        detectedLimitKmh: Int?,
        isDriving: Boolean,
        nowMs: Long = System.currentTimeMillis()
    ): Int? {
        // Any interruption (not driving, no limit, zero or negative) drops the pending rise so its
        // timer restarts, but keeps the confirmed limit and the baseline.
        if (!isDriving || detectedLimitKmh == null || detectedLimitKmh <= 0) {
            pendingLimitKmh = null
            pendingSinceMs = 0L
            return null
        }

        if (!hasBaseline) {
            hasBaseline = true
            confirmedLimitKmh = detectedLimitKmh
            pendingLimitKmh = null
            pendingSinceMs = 0L
            return null
        }

        val confirmed = confirmedLimitKmh
        if (confirmed != null) {
            if (detectedLimitKmh == confirmed) {
                pendingLimitKmh = null
                pendingSinceMs = 0L
                return null
            }

            if (detectedLimitKmh < confirmed) {
                confirmedLimitKmh = detectedLimitKmh
                pendingLimitKmh = null
                pendingSinceMs = 0L
                return detectedLimitKmh
            }
        }

        // Example with the default 1000 ms: confirmed 60, 80 seen at t=0 becomes pending, 80 at
        // t=500 returns null, and 80 at t=1000 returns 80. A rise always needs at least two calls,
        // even with a zero hold.
        if (pendingLimitKmh == detectedLimitKmh) {
            if (nowMs - pendingSinceMs >= holdDurationMs) {
                confirmedLimitKmh = detectedLimitKmh
                pendingLimitKmh = null
                pendingSinceMs = 0L
                return detectedLimitKmh
            }
            return null
        }

        // A new higher value, or a different one replacing the pending value, restarts the hold
        // from nowMs.
        pendingLimitKmh = detectedLimitKmh
        pendingSinceMs = nowMs
        return null
    }

    companion object {
        const val DEFAULT_HOLD_DURATION_MS = 1_000L
        const val RISE_HOLD_DURATION_MS = DEFAULT_HOLD_DURATION_MS
    }
}
