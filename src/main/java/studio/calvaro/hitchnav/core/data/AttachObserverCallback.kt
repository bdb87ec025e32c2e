/*
 * Turns MapLibre status, error and tile-limit events for one offline region download into updates
 * of the manager's shared state. Each status event becomes a UI download state. If the region is
 * tracked in manager.rawRegionStates, the state is copied there, then folded into the manager's
 * _snapshot flow together with storage totals and corridor bookkeeping. On completion, the
 * MapLibre region gets fresh metadata, and if it is the active corridor chunk, the manager is
 * asked to start the next chunk. Errors and tile-limit hits stop the region, drop queued chunks of
 * the same corridor group and end in markRegionFailed.
 */
package studio.calvaro.hitchnav.core.data

import kotlinx.coroutines.flow.update
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus

/**
 * Keeps the MapLibre region handle together with the app-level regionId; every state change goes
 * through the manager's shared maps and snapshot.
 */
internal class AttachObserverCallback(
    private val offlineRegion: OfflineRegion,
    private val manager: OfflineMapDownloadManager,
    private val regionId: String,
) : OfflineRegion.OfflineRegionObserver {
    override fun onStatusChanged(status: OfflineRegionStatus) {
        val now = System.currentTimeMillis()
        // Completion is checked first, so a finished region still flagged STATE_ACTIVE reads
        // COMPLETED; anything neither complete nor active becomes PAUSED, never NOT_DOWNLOADED.
        val uiState = when {
            status.isComplete -> OfflineRegionDownloadState.COMPLETED
            status.downloadState == OfflineRegion.STATE_ACTIVE -> OfflineRegionDownloadState.DOWNLOADING
            else -> OfflineRegionDownloadState.PAUSED
        }
        // On completion the region is set inactive and its metadata is re-encoded with the current
        // time. The region description comes from rawRegionStates first and the published snapshot
        // second; if neither knows the id, the metadata stays as it was.
        if (status.isComplete) {
            offlineRegion.downloadState = OfflineRegion.STATE_INACTIVE
            (
                manager.rawRegionStates[regionId]?.region
                    ?: manager._snapshot.value.regions.firstOrNull { it.region.id == regionId }?.region
                )?.let { region ->
                offlineRegion.updateMetadata(
                    OfflineMapStorage.encodeMetadata(region, now),
                    object : OfflineRegion.OfflineRegionUpdateMetadataCallback {
                        // The result of the metadata update is ignored; the state updates below
                        // run either way.
                        override fun onUpdate(metadata: ByteArray) = Unit
                        override fun onError(error: String) = Unit
                    },
                )
            }
        }
        // Only regions already in rawRegionStates are updated here; lastUpdatedEpochMs moves only
        // on completion, and any earlier error text is cleared.
        manager.rawRegionStates[regionId]?.let { raw ->
            manager.rawRegionStates[regionId] = raw.copy(
                offlineRegionId = offlineRegion.id,
                state = uiState,
                completedResourceCount = status.completedResourceCount,
                requiredResourceCount = status.requiredResourceCount,
                requiredResourceCountPrecise = status.isRequiredResourceCountPrecise,
                completedResourceSize = status.completedResourceSize,
                lastUpdatedEpochMs = if (status.isComplete) now else raw.lastUpdatedEpochMs,
                errorMessage = null,
            )
        }
        // The snapshot is rebuilt inside update, so this read-modify-write is atomic with respect
        // to other writers of _snapshot.
        manager._snapshot.update { current ->
            val updatedUi = if (manager.rawRegionStates.containsKey(regionId)) {
                // Tracked regions are re-aggregated from the raw map, using the non-corridor
                // regions as the base list; untracked regions instead get a copy of only their
                // matching entry.
                manager.aggregateForUi(
                    current.regions.filterNot { it.region.kind == OfflineRegionKind.ROUTE_CORRIDOR }.map { it.region },
                    manager.rawRegionStates,
                    current.regions,
                )
            } else {
                current.regions.map { state ->
                    if (state.region.id != regionId) {
                        state
                    } else {
                        state.copy(
                            offlineRegionId = offlineRegion.id,
                            state = uiState,
                            completedResourceCount = status.completedResourceCount,
                            requiredResourceCount = status.requiredResourceCount,
                            requiredResourceCountPrecise = status.isRequiredResourceCountPrecise,
                            completedResourceSize = status.completedResourceSize,
                            lastUpdatedEpochMs = if (status.isComplete) now else state.lastUpdatedEpochMs,
                            errorMessage = null,
                        )
                    }
                }
            }
            // True while any corridor region is still downloading after this update.
            val corridorDownloading = updatedUi.any {
                it.region.kind == OfflineRegionKind.ROUTE_CORRIDOR &&
                    it.state == OfflineRegionDownloadState.DOWNLOADING
            }
            // The corridor group counts as finished only when the entry whose id equals
            // activeCorridorGroupId is COMPLETED; with no active group this is false.
            val corridorCompleted = current.activeCorridorGroupId?.let { gid ->
                updatedUi.any { it.region.id == gid && it.state == OfflineRegionDownloadState.COMPLETED }
            } == true
            // Corridor progress banners are cleared once no corridor is downloading; other banners stay.
            val corridorBannerActive = corridorDownloading ||
                (
                    current.statusBanner != "Saving offline map for this trip..." &&
                        current.statusBanner != "Downloading route map on mobile data..."
                    )
            // Example: when the last chunk of group g completes, activeCorridorGroupId becomes
            // null, lastCompletedCorridorGroupId becomes g, activeCorridorUsesCellular resets to
            // false, and both corridor banners are cleared. Storage totals are recomputed from the
            // updated list every time.
            current.copy(
                regions = updatedUi,
                storageSummary = current.storageSummary.copy(
                    downloadedBytes = updatedUi.sumOf { it.downloadedBytes },
                    availableDeviceBytes = OfflineMapStorage.queryAvailableDeviceBytes(manager.appContext),
                    completedRegionCount = updatedUi.count { it.state == OfflineRegionDownloadState.COMPLETED },
                ),
                activeCorridorGroupId = if (corridorCompleted) null else current.activeCorridorGroupId,
                lastCompletedCorridorGroupId = if (corridorCompleted) {
                    current.activeCorridorGroupId
                } else {
                    current.lastCompletedCorridorGroupId
                },
                activeCorridorUsesCellular = if (corridorDownloading) {
                    current.activeCorridorUsesCellular
                } else {
                    false
                },
                statusBanner = if (corridorBannerActive) current.statusBanner else null,
            )
        }
        // Only completion of the active chunk advances the queue; its id is cleared before the
        // next start, and runCatching swallows any exception from that call.
        if (status.isComplete && regionId == manager.activeCorridorChunkId) {
            manager.activeCorridorChunkId = null
            runCatching {
                manager.startNextCorridorChunkLocked(OfflineManager.getInstance(manager.appContext))
            }
        }
    }

    /**
     * Connection and server reasons get retry hints; other reasons show the error message, or a
     * generic text with the reason when the message is blank.
     */
    override fun onError(error: OfflineRegionError) {
        offlineRegion.downloadState = OfflineRegion.STATE_INACTIVE
        val msg = when (error.reason) {
            "REASON_CONNECTION" -> "Connection lost — tap Retry when signal returns."
            "REASON_SERVER" -> "Map server busy — tap Retry."
            else -> error.message.ifBlank { "Download error (${error.reason})" }
        }
        // When the failing region is the running corridor chunk, the rest of its group is
        // abandoned: queued chunks of that group are dropped, and other members still DOWNLOADING
        // are set to PAUSED in rawRegionStates.
        if (regionId == manager.activeCorridorChunkId) {
            manager.activeCorridorChunkId = null
            val gid = manager.rawRegionStates[regionId]?.region?.corridorGroupId
            if (!gid.isNullOrBlank()) {
                manager.queuedCorridorChunks.removeAll { it.corridorGroupId == gid }
                manager.rawRegionStates.forEach { (id, raw) ->
                    if (id != regionId && raw.region.corridorGroupId == gid &&
                        raw.state == OfflineRegionDownloadState.DOWNLOADING
                    ) {
                        manager.rawRegionStates[id] = raw.copy(
                            state = OfflineRegionDownloadState.PAUSED,
                        )
                    }
                }
            }
        }
        // Runs after the group cleanup, so the paused siblings are already in rawRegionStates.
        manager.markRegionFailed(regionId, msg)
    }

    /**
     * Handles the corridor group the same way as onError, except sibling regions are not paused;
     * the limit value appears in the message.
     */
    override fun mapboxTileCountLimitExceeded(limit: Long) {
        offlineRegion.downloadState = OfflineRegion.STATE_INACTIVE
        if (regionId == manager.activeCorridorChunkId) {
            manager.activeCorridorChunkId = null
            val gid = manager.rawRegionStates[regionId]?.region?.corridorGroupId
            if (!gid.isNullOrBlank()) {
                manager.queuedCorridorChunks.removeAll { it.corridorGroupId == gid }
            }
        }
        manager.markRegionFailed(
            regionId,
            "Tile limit reached ($limit). Delete an unused pack first.",
        )
    }
}
