/*
 * Describes what the corridor download pill can show: nothing, a ready label, live progress or a
 * retryable error, each tied to a corridor group id.
 */
package studio.calvaro.hitchnav.core.data

/** Corridor download pill — UX only. */
sealed class CorridorDownloadPillState {
    data object Hidden : CorridorDownloadPillState()

    data class Completed(
        val groupId: String,
        val label: String = "Map ready",
    ) : CorridorDownloadPillState()

    data class Downloading(
        val groupId: String,
        val percent: Int,
        val progressFraction: Float,
        val completedSegments: Int,
        val totalSegments: Int,
        val isIndeterminate: Boolean,
        val usesCellular: Boolean,
    ) : CorridorDownloadPillState() {
        /**
         * The preparing text wins over progress, and the mobile-data note appears only while
         * preparing. Tile counts appear only when there is more than one segment: 40%, 3 of 8
         * gives "Downloading map · 40% (3 / 8 tiles)", while a single segment shows the percent
         * alone.
         */
        val headlineText: String
            get() = when {
                isIndeterminate && usesCellular -> "Preparing map (mobile data)..."
                isIndeterminate -> "Preparing map..."
                totalSegments > 1 -> "Downloading map · $percent% ($completedSegments / $totalSegments tiles)"
                else -> "Downloading map · $percent%"
            }
    }

    data class Error(
        val groupId: String,
        val message: String,
        val canRetry: Boolean = true,
    ) : CorridorDownloadPillState()
}
