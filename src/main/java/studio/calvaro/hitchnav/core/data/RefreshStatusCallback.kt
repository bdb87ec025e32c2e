/*
 * Collects the status of one stored MapLibre region during a catalog refresh into a shared
 * discoveredStates map, counting down a shared pending counter. Each region uses its catalog entry
 * or a fallback built by the manager, and its state is mirrored into rawRegionStates. When the
 * last callback finishes, the manager publishes the discovered regions and, after a status answer,
 * prunes expired corridors.
 */
package studio.calvaro.hitchnav.core.data

import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionStatus

internal class RefreshStatusCallback(
    private val mlRegion: OfflineRegion,
    private val manager: OfflineMapDownloadManager,
    private val key: String,
    private val baseCatalog: List<AustralianMapRegion>,
    private val meta: ParsedRegionMetadata?,
    private val discoveredStates: ConcurrentHashMap<String, OfflineRegionUiState>,
    private val pending: Ref.IntRef,
) : OfflineRegion.OfflineRegionStatusCallback {
    override fun onStatus(status: OfflineRegionStatus?) {
        status?.let { snapshot ->
            val isLegacyBrokenSeed = !snapshot.isComplete &&
                snapshot.completedResourceCount == 0L &&
                mlRegion.definition.styleURL == "asset://style/outback_liberty_offline.json"
            if (isLegacyBrokenSeed) {
                manager.activeRegionHandles.remove(key)
                mlRegion.downloadState = OfflineRegion.STATE_INACTIVE
                mlRegion.delete(
                    object : OfflineRegion.OfflineRegionDeleteCallback {
                        override fun onDelete() = Unit

                        override fun onError(error: String) = Unit
                    },
                )
                return@let
            }
            val region = baseCatalog.find { it.id == key }
                ?: manager.buildFallbackRegion(key, meta, mlRegion, snapshot)
            // Unlike the observer, a region that is neither complete nor active is PAUSED only if
            // it has resources; otherwise it is NOT_DOWNLOADED.
            val uiState = when {
                snapshot.isComplete -> OfflineRegionDownloadState.COMPLETED
                snapshot.downloadState == OfflineRegion.STATE_ACTIVE -> OfflineRegionDownloadState.DOWNLOADING
                snapshot.completedResourceCount > 0L -> OfflineRegionDownloadState.PAUSED
                else -> OfflineRegionDownloadState.NOT_DOWNLOADED
            }
            // The running corridor chunk and queued chunks are skipped, which leaves their entries
            // in rawRegionStates untouched.
            if (
                key != manager.activeCorridorChunkId &&
                manager.queuedCorridorChunks.none { it.id == key }
            ) {
                discoveredStates[key] = OfflineRegionUiState(
                    region = region,
                    offlineRegionId = mlRegion.id,
                    state = uiState,
                    completedResourceCount = snapshot.completedResourceCount,
                    requiredResourceCount = snapshot.requiredResourceCount,
                    requiredResourceCountPrecise = snapshot.isRequiredResourceCountPrecise,
                    completedResourceSize = snapshot.completedResourceSize,
                    lastUpdatedEpochMs = meta?.createdAtMs?.takeIf { it > 0L },
                )
                manager.rawRegionStates[key] = discoveredStates[key]!!
                // Regions still downloading get a live observer attached.
                if (uiState == OfflineRegionDownloadState.DOWNLOADING) {
                    manager.attachObserver(key, mlRegion)
                }
            }
        }
        // A null status still counts down, so pending reaches zero once every region has answered.
        pending.element -= 1
        if (pending.element == 0) {
            manager.publishDiscoveredRegions(baseCatalog, discoveredStates)
            manager.pruneExpiredCorridors(discoveredStates.values.toList())
        }
    }

    /**
     * Errors also count down, but when the last answer is an error, pruning does not run.
     */
    override fun onError(error: String) {
        pending.element -= 1
        if (pending.element == 0) {
            manager.publishDiscoveredRegions(baseCatalog, discoveredStates)
        }
    }
}
