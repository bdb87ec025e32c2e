/*
 * Reduces an offline-maps snapshot to one pill state by fixed priority: dismissed, then a
 * downloading corridor, then a failed one, then a recorded completion, else hidden. Only
 * route-corridor regions count. At each step the active corridor group wins if it is in that
 * state; otherwise the first match in snapshot order is used.
 */
package studio.calvaro.hitchnav.core.data

/** Maps [OfflineMapsSnapshot] → optional top-pill UX (no download logic). */
object CorridorDownloadPillMapper {
    fun map(snapshot: OfflineMapsSnapshot, dismissed: Boolean = false): CorridorDownloadPillState {
        // Dismissal overrides everything, even a running download or a failure.
        if (dismissed) return CorridorDownloadPillState.Hidden
        val corridors = snapshot.regions.filter { it.region.kind == OfflineRegionKind.ROUTE_CORRIDOR }
        val activeId = snapshot.activeCorridorGroupId
        val active = activeId?.let { id -> corridors.find { it.region.id == id } }
        // For example, if the active corridor has failed while another corridor downloads, the
        // other one yields Downloading and the failure stays unseen.
        val downloading = active?.takeIf { it.state == OfflineRegionDownloadState.DOWNLOADING }
            ?: corridors.find { it.state == OfflineRegionDownloadState.DOWNLOADING }
        if (downloading != null) {
            // With 0 resources and 0 segments done, the bar is indeterminate ("Preparing"); one
            // finished resource or segment switches it to real progress.
            val preparing = downloading.completedResources <= 0L && downloading.completedSegments <= 0
            return CorridorDownloadPillState.Downloading(
                groupId = downloading.region.id,
                percent = downloading.progressPercent,
                progressFraction = downloading.progressFraction,
                completedSegments = downloading.completedSegments,
                totalSegments = downloading.totalSegments,
                isIndeterminate = preparing,
                usesCellular = snapshot.activeCorridorUsesCellular,
            )
        }
        // A failure is reached only when no corridor is downloading.
        val failed = active?.takeIf { it.state == OfflineRegionDownloadState.FAILED }
            ?: corridors.find { it.state == OfflineRegionDownloadState.FAILED }
        if (failed != null) {
            // A null or blank error message falls back to the fixed retry text.
            return CorridorDownloadPillState.Error(
                groupId = failed.region.id,
                message = failed.errorMessage?.takeIf { it.isNotBlank() } ?: "Connection lost — tap Retry.",
                canRetry = true,
            )
        }
        val completed = snapshot.lastCompletedCorridorGroupId
        // A blank id counts as no completion.
        if (!completed.isNullOrBlank()) {
            return CorridorDownloadPillState.Completed(groupId = completed)
        }
        return CorridorDownloadPillState.Hidden
    }
}
