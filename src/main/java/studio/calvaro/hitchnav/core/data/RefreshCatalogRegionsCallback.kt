/*
 * Rebuilds the region list in the manager's snapshot from the regions the map library reports. An
 * empty listing resets every catalog entry to not downloaded and keeps only corridors still in
 * flight. Otherwise each handle is registered under its id and asked for its status. One pending
 * counter and one state map are shared by every status callback. A listing error only ends the
 * refresh and shows the error.
 */
package studio.calvaro.hitchnav.core.data

import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion

internal class RefreshCatalogRegionsCallback(
    private val manager: OfflineMapDownloadManager,
    private val baseCatalog: List<AustralianMapRegion>,
) : OfflineManager.ListOfflineRegionsCallback {
    override fun onList(regions: Array<out OfflineRegion>?) {
        val regionList = regions?.toList().orEmpty()
        // With nothing stored, no handle can stay registered, so the map is emptied before the
        // snapshot is rewritten.
        if (regionList.isEmpty()) {
            manager.activeRegionHandles.clear()
            manager._snapshot.update { prev ->
                // Corridors that are still downloading or queued keep their state.
                val activeCorridorStates = prev.regions.filter { state ->
                    state.region.kind == OfflineRegionKind.ROUTE_CORRIDOR &&
                        (
                            state.state == OfflineRegionDownloadState.DOWNLOADING ||
                                manager.queuedCorridorChunks.any { it.corridorGroupId == state.region.id }
                            )
                }
                // Non-corridor entries come first, with no handle and zero bytes, followed by the
                // corridors the filter above kept. For example, a completed state, a downloading
                // corridor and a completed corridor become a not-downloaded state followed by the
                // downloading corridor alone.
                prev.copy(
                    isRefreshing = false,
                    regions = prev.regions
                        .filter { it.region.kind != OfflineRegionKind.ROUTE_CORRIDOR }
                        .map { region ->
                            region.copy(
                                handleId = null,
                                state = OfflineRegionDownloadState.NOT_DOWNLOADED,
                                downloadedBytes = 0L,
                                totalBytes = 0L,
                                sizeBytes = 0L,
                            )
                        } + activeCorridorStates,
                    storageSummary = prev.storageSummary.copy(downloadedMapBytes = 0L, completedRegionCount = 0),
                )
            }
            return
        }

        // Starts at the number of handles, matching the one getStatus call made per handle below.
        val pending = Ref.IntRef().apply { element = regionList.size }
        val refreshedStates = ConcurrentHashMap<String, OfflineRegionUiState>()
        // The active corridor chunk and any queued chunks carry their current raw state into the
        // refreshed map.
        manager.rawRegionStates.forEach { (id, state) ->
            val isActiveOrQueuedCorridor =
                id == manager.activeCorridorChunkId ||
                    manager.queuedCorridorChunks.any { it.id == id }
            if (isActiveOrQueuedCorridor) {
                refreshedStates[id] = state
            }
        }
        regionList.forEach { handle ->
            val metadata = OfflineMapStorage.decodeMetadata(handle.metadata)
            // Missing or undecodable metadata still yields a distinct key, so handle 7 becomes
            // custom_7.
            val regionId = metadata?.regionId ?: "custom_${handle.id}"
            manager.activeRegionHandles[regionId] = handle
            handle.getStatus(
                RegionStatusCallback(
                    handle = handle,
                    manager = manager,
                    regionId = regionId,
                    baseCatalog = baseCatalog,
                    metadata = metadata,
                    refreshedStates = refreshedStates,
                    pending = pending,
                ),
            )
        }
    }

    /**
     * The region list is left as it was; only the refresh flag clears and the error text becomes
     * the banner.
     */
    override fun onError(error: String) {
        manager._snapshot.update { prev ->
            prev.copy(
                isRefreshing = false,
                statusBanner = error,
            )
        }
    }
}
