/*
 * Decides on each GPS fix whether the user has left the route and whether to ask for a reroute,
 * using strikes, elapsed time and a cooldown so that noisy fixes do not trigger one. evaluateTick
 * has no state of its own: the caller passes in the previous OffRouteTrackerState and must keep
 * the returned state for the next tick. A fix within the threshold clears the streak, and a fix
 * beyond it adds a strike. A reroute needs four strikes spanning 4.5 s, the device online, a route
 * that is not an offline fallback, and the cooldown passed; firing one resets the streak and
 * records the reroute time.
 */
package studio.calvaro.hitchnav.tools.nav

import kotlin.math.max
import kotlin.math.min

internal object NavOffRouteHysteresis {
    const val MIN_OFF_ROUTE_THRESHOLD_METERS = 45.0
    const val ACCURACY_MULTIPLIER = 1.5
    const val MAX_ACCEPTED_ACCURACY_METERS = 60.0
    const val REQUIRED_CONSECUTIVE_STRIKES = 4
    const val REQUIRED_OFF_ROUTE_SPAN_MS = 4_500L
    const val ONLINE_REROUTE_COOLDOWN_MS = 15_000L
    const val OFFLINE_REROUTE_COOLDOWN_MS = 60_000L

    fun evaluateTick(
        prevState: OffRouteTrackerState,
        distanceToRouteMeters: Double,
        accuracyMeters: Double,
        fixTimestampMs: Long,
        nowMs: Long,
        isCurrentRouteOfflineFallback: Boolean,
        isOnline: Boolean = true,
    ): OffRouteEvaluation {
        // Fix too inaccurate to judge; skip it and leave the tracker state untouched.
        if (accuracyMeters.isFinite() && accuracyMeters > MAX_ACCEPTED_ACCURACY_METERS) {
            // reachedOffRoute only reports whether a streak was already under way, because this
            // fix adds no strike.
            return OffRouteEvaluation(
                ignoredLowAccuracy = true,
                isFixOffRoute = prevState.strikeCount > 0,
                effectiveThresholdMeters = max(MIN_OFF_ROUTE_THRESHOLD_METERS, accuracyMeters * ACCURACY_MULTIPLIER),
                shouldTriggerReroute = false,
                nextState = prevState,
            )
        }

        // Accuracy that is non-finite, zero or negative counts as zero, so the threshold falls to
        // 45 m, while 40 m accuracy gives 60 m.
        val threshold = max(
            MIN_OFF_ROUTE_THRESHOLD_METERS,
            (if (accuracyMeters.isFinite() && accuracyMeters > 0) accuracyMeters else 0.0) * ACCURACY_MULTIPLIER,
        )

        if (distanceToRouteMeters <= threshold) {
            return OffRouteEvaluation(
                ignoredLowAccuracy = false,
                isFixOffRoute = false,
                effectiveThresholdMeters = threshold,
                shouldTriggerReroute = false,
                nextState = prevState.copy(
                    strikeCount = 0,
                    firstOffRouteTimestampMs = 0L,
                ),
            )
        }

        // Fix times of zero or below fall back to nowMs.
        val normalizedFixTimestamp = fixTimestampMs.takeIf { it > 0L } ?: nowMs
        // Keeps the earliest off-route time, so fixes that arrive out of order cannot shorten the
        // span.
        val firstOffTs = when {
            prevState.strikeCount == 0 || prevState.firstOffRouteTimestampMs <= 0L -> normalizedFixTimestamp
            else -> min(prevState.firstOffRouteTimestampMs, normalizedFixTimestamp)
        }
        val nextStrikes = prevState.strikeCount + 1
        val spanMs = (normalizedFixTimestamp - firstOffTs).coerceAtLeast(0L)
        // If the previous reroute came back offline, the wait grows to 60 s.
        val cooldownMs = if (isCurrentRouteOfflineFallback || prevState.lastRerouteReturnedOffline) {
            OFFLINE_REROUTE_COOLDOWN_MS
        } else {
            ONLINE_REROUTE_COOLDOWN_MS
        }
        val cooldownSatisfied =
            prevState.lastRerouteTimestampMs <= 0L || nowMs - prevState.lastRerouteTimestampMs >= cooldownMs
        // For example, off-route fixes at 0, 1.5, 3 and 4.5 s reach four strikes and a span of 4.5
        // s.
        val shouldReroute =
            isOnline &&
                !isCurrentRouteOfflineFallback &&
                nextStrikes >= REQUIRED_CONSECUTIVE_STRIKES &&
                spanMs >= REQUIRED_OFF_ROUTE_SPAN_MS &&
                cooldownSatisfied

        return OffRouteEvaluation(
            ignoredLowAccuracy = false,
            isFixOffRoute = true,
            effectiveThresholdMeters = threshold,
            shouldTriggerReroute = shouldReroute,
            nextState =
                if (shouldReroute) {
                    // Only lastRerouteReturnedOffline carries over from the previous state.
                    OffRouteTrackerState(
                        strikeCount = 0,
                        firstOffRouteTimestampMs = 0L,
                        lastRerouteTimestampMs = nowMs,
                        lastRerouteReturnedOffline = prevState.lastRerouteReturnedOffline,
                    )
                } else {
                    prevState.copy(
                        strikeCount = nextStrikes,
                        firstOffRouteTimestampMs = firstOffTs,
                    )
                },
        )
    }
}
