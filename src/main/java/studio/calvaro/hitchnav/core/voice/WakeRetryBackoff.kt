/*
 * Gives the wait before retrying wake listening: 500 ms doubled per attempt, capped at 1.5 s, with
 * a 900 ms floor for busy or client errors.
 */
package studio.calvaro.hitchnav.core.voice

object WakeRetryBackoff {
    const val MIN_DELAY_MS = 500L
    const val MAX_DELAY_MS = 1_500L

    fun nextDelayMs(attempt: Int, isBusyOrClientError: Boolean = false): Long {
        val exponent = attempt.coerceIn(0, 4)
        // Attempt 0 gives 500, attempt 1 gives 1000, and attempt 2 or more hits the 1500 cap;
        // negative attempts count as 0.
        val base = (MIN_DELAY_MS shl exponent).coerceAtMost(MAX_DELAY_MS)
        return if (isBusyOrClientError) {
            // A busy error at attempt 0 waits 900 instead of 500; from attempt 1 on, the normal
            // value is already above the floor.
            base.coerceAtLeast(900L).coerceAtMost(MAX_DELAY_MS)
        } else {
            base
        }
    }
}
