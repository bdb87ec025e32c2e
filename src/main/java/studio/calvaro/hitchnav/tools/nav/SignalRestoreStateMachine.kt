/*
 * Holds at most one pending job and releases it only after consecutive samples show validated
 * internet spanning requiredStableSignalMs. onConnectivitySample is called repeatedly. The sample
 * that releases the job sets isExecuting, and later samples return null until the caller reports
 * markCompleted, markRouteUpgradedNeedMap or markNeedsRetryOnNextSignal. Example with the
 * defaults: valid samples at 0, 2000 and 4000 ms start the window, wait, and then return the job.
 */
package studio.calvaro.hitchnav.tools.nav

class SignalRestoreStateMachine(
    private val requiredStableSignalMs: Long = REQUIRED_STABLE_SIGNAL_MS,
    private val retryCooldownMs: Long = RETRY_COOLDOWN_MS,
) {
    var pendingJob: PendingSignalJob? = null
        private set
    var validatedOnlineSinceMs: Long? = null
        private set
    var isExecuting: Boolean = false
        private set
    var cooldownUntilMs: Long = 0L
        private set

    /**
     * Replaces any earlier job and resets its window, running flag and cooldown.
     */
    fun arm(job: PendingSignalJob) {
        pendingJob = job
        validatedOnlineSinceMs = null
        isExecuting = false
        cooldownUntilMs = 0L
    }

    fun clear() {
        pendingJob = null
        validatedOnlineSinceMs = null
        isExecuting = false
        cooldownUntilMs = 0L
    }

    fun onConnectivitySample(isValidatedInternet: Boolean, nowMs: Long): PendingSignalJob? {
        val job = pendingJob

        if (!isValidatedInternet) {
            validatedOnlineSinceMs = null
            return null
        }

        if (job == null || isExecuting || nowMs < cooldownUntilMs) {
            // Nothing ready to run: the stable-signal window restarts on the next eligible sample.
            validatedOnlineSinceMs = null
            return null
        }

        val onlineSince = validatedOnlineSinceMs
        if (onlineSince == null) {
            validatedOnlineSinceMs = nowMs
            return null
        }

        val elapsed = nowMs - onlineSince
        if (elapsed < requiredStableSignalMs) return null

        isExecuting = true
        return job
    }

    fun markRouteUpgradedNeedMap(newRouteId: String, nowMs: Long) {
        val job = pendingJob ?: return
        pendingJob = job.copy(
            mode = PendingSignalMode.CASE_B_MAP_ONLY,
            routeId = newRouteId,
        )
        isExecuting = false
        // Restart the stable-signal window from now before the map-only step runs.
        validatedOnlineSinceMs = nowMs
        cooldownUntilMs = 0L
    }

    fun markCompleted() {
        clear()
    }

    /**
     * A rerun needs the cooldown to pass and then a fresh stable window. With the defaults, a
     * failure at 10000 ms cannot run again before 19000 ms.
     */
    fun markNeedsRetryOnNextSignal(nowMs: Long) {
        isExecuting = false
        validatedOnlineSinceMs = null
        cooldownUntilMs = nowMs + retryCooldownMs
    }

    companion object {
        const val REQUIRED_STABLE_SIGNAL_MS: Long = 4000L
        const val RETRY_COOLDOWN_MS: Long = 5000L
    }
}
