/*
 * Holds an immutable snapshot of a free-drive recording's progress and formats its distance and
 * elapsed time as display strings.
 */
package studio.calvaro.hitchnav.core.location

import java.util.Locale

data class FreeDriveRecordingState(
    val isRecording: Boolean = false,
    val startedAtMs: Long = 0L,
    val elapsedMs: Long = 0L,
    val distanceKm: Double = 0.0,
    val pointCount: Int = 0,
    val stationaryPromptShown: Boolean = false,
    val lastSavedSummary: String? = null,
) {
    fun formattedDistance(): String = "%.1f km".format(Locale.US, distanceKm)

    fun formattedElapsed(): String {
        // Partial minutes are dropped, and negative elapsed time shows as 0m.
        val totalMinutes = (elapsedMs / 60_000L).coerceAtLeast(0L)
        val hours = totalMinutes / 60L
        val minutes = totalMinutes % 60L
        // 3,780,000 ms is 63 minutes, shown as 1h 03m; anything under an hour shows bare minutes.
        return if (hours > 0L) "%dh %02dm".format(Locale.US, hours, minutes) else "${minutes}m"
    }
}
