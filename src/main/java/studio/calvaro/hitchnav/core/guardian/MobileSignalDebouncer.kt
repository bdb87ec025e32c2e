/*
 * Turns raw cellular samples into debounced signal-lost and signal-restored events: a new state
 * must persist for debounceMs before it replaces the confirmed state. onServiceStateObserved feeds
 * samples, and poll rechecks the pending state so it can confirm without a fresh sample. Both
 * reset everything when no SIM is active.
 */
package studio.calvaro.hitchnav.core.guardian

class MobileSignalDebouncer(
    val debounceMs: Long = DEFAULT_DEBOUNCE_MS
) {
    var confirmedState: CellularSignalState = CellularSignalState.UNKNOWN
        private set
    private var pendingState: CellularSignalState? = null
    private var pendingSinceMs: Long = 0L

    /**
     * Applies [rawState]. First known sample seeds confirmed state.
     * Pending transitions start the debounce window.
     */
    fun onServiceStateObserved(
        rawState: CellularSignalState,
        nowMs: Long,
        alertsEnabled: Boolean,
        hasActiveSim: Boolean = true
    ): MobileSignalEvent? {
        if (!hasActiveSim) {
            reset()
            return null
        }
        // UNKNOWN samples are ignored and leave any pending window running.
        if (rawState == CellularSignalState.UNKNOWN) return null

        // The first known sample after construction or reset is confirmed without an event.
        if (confirmedState == CellularSignalState.UNKNOWN) {
            confirmedState = rawState
            pendingState = null
            pendingSinceMs = 0L
            return null
        }

        // Going back to the confirmed state cancels the pending change, so a drop shorter than the
        // window never alerts.
        if (rawState == confirmedState) {
            pendingState = null
            pendingSinceMs = 0L
            return null
        }

        if (pendingState == rawState) {
            return evaluatePending(nowMs, alertsEnabled)
        }

        // A sample that differs from both states starts the window again from now.
        pendingState = rawState
        pendingSinceMs = nowMs
        return null
    }

    fun poll(nowMs: Long, alertsEnabled: Boolean, hasActiveSim: Boolean = true): MobileSignalEvent? {
        if (!hasActiveSim) {
            reset()
            return null
        }
        return evaluatePending(nowMs, alertsEnabled)
    }

    fun hasPendingTransition(): Boolean = pendingState != null

    fun reset() {
        confirmedState = CellularSignalState.UNKNOWN
        pendingState = null
        pendingSinceMs = 0L
    }

    private fun evaluatePending(nowMs: Long, alertsEnabled: Boolean): MobileSignalEvent? {
        val pending = pendingState ?: return null
        // With the default of 20000 ms, a drop first seen at 1000 confirms on a call at 21000 or
        // later.
        if (nowMs - pendingSinceMs < debounceMs) return null

        confirmedState = pending
        pendingState = null
        pendingSinceMs = 0L

        // The state is confirmed even when alerts are off, so turning alerts on later does not
        // bring back an old change.
        if (!alertsEnabled) return null
        return when (pending) {
            CellularSignalState.NO_SIGNAL -> MobileSignalEvent.LOST
            CellularSignalState.CONNECTED -> MobileSignalEvent.RESTORED
            CellularSignalState.UNKNOWN -> null
        }
    }

    companion object {
        const val DEFAULT_DEBOUNCE_MS = 20_000L

        /**
         * Maps a service-state code: 0 is connected, 1 and 2 are no signal, anything else is unmapped.
         */
        fun mapServiceStateCode(code: Int): CellularSignalState? = when (code) {
            0 -> CellularSignalState.CONNECTED
            1, 2 -> CellularSignalState.NO_SIGNAL
            else -> null
        }
    }
}
