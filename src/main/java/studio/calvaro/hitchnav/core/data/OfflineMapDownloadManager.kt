/*
 * Keeps the offline-map screen state in step with MapLibre's offline region store. It lists saved
 * regions, creates, resumes, pauses, refreshes and deletes tile-pyramid downloads, and republishes
 * the result as one OfflineMapsSnapshot flow. Per-region progress lives in rawRegionStates and
 * live handles in activeRegionHandles, both keyed by string id; every change is folded through
 * aggregateForUi into the snapshot, which also merges corridor chunks into one row per group.
 * Route corridors download one chunk at a time through a queue and activeCorridorChunkId, and each
 * chunk's completion, seen by the region observer, starts the next. MapLibre calls go through
 * runOnMain, while tile-package handshakes and archive deletion run on an IO coroutine scope.
 */
package studio.calvaro.hitchnav.core.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.maplibre.android.MapLibre
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition

class OfflineMapDownloadManager(
    context: Context,
    private val appDatabase: AppDatabase,
) {
    /**
     * The application context is kept so the manager does not hold whatever context was passed in;
     * storage, network and MapLibre singletons are all queried with it.
     */
    private val appContext = context.applicationContext
    /**
     * Used by runOnMain to post work to the main thread when a caller is on another thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Because of the SupervisorJob, a failing handshake or archive-delete coroutine does not
     * cancel later launches on the same scope.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Starts with one idle row per entry in OfflineMapStorage.AUSTRALIAN_STATES, so the UI has
     * rows to show before the first refresh finishes.
     */
    private val _snapshot = MutableStateFlow(
        OfflineMapsSnapshot(
            regions = OfflineMapStorage.AUSTRALIAN_STATES.map { region ->
                OfflineRegionUiState(region = region)
            },
        ),
    )
    val snapshot: StateFlow<OfflineMapsSnapshot> = _snapshot.asStateFlow()

    /**
     * Stays null until the first handshake finishes, whether from refreshCatalogAndRegions or from
     * checkFreshnessSummary.
     */
    private val _lastHandshake = MutableStateFlow<TileHandshakeResult?>(null)
    val lastHandshake: StateFlow<TileHandshakeResult?> = _lastHandshake.asStateFlow()

    /**
     * Live MapLibre handles. Regions found by listing are keyed by MapLibre's numeric id as text;
     * regions created here are keyed by their catalog or chunk id. Pause, update, delete and
     * corridor code find handles only through this map.
     */
    private val activeRegionHandles = ConcurrentHashMap<String, OfflineRegion>()
    /**
     * Unaggregated progress, with one entry per listed region or corridor chunk. aggregateForUi
     * collapses it into display rows, and whenever it is non-empty its entries override the
     * previous rows for the same ids.
     */
    private val rawRegionStates = ConcurrentHashMap<String, OfflineRegionUiState>()

    /**
     * Corridor chunks still waiting to download, in plan order. It is read and changed from
     * runOnMain blocks and from the region observer.
     */
    private val queuedCorridorChunks = ArrayDeque<AustralianMapRegion>()
    /**
     * Id of the corridor chunk currently downloading, or null. While it is set,
     * startNextCorridorChunkLocked returns at once, so at most one chunk is started at a time.
     */
    private var activeCorridorChunkId: String? = null
    /**
     * Together with lastCorridorAllowCellular, this lets retryActiveCorridorDownload rerun the
     * same plan with the same cellular choice.
     */
    private var lastCorridorPlan: CorridorPlan? = null
    private var lastCorridorAllowCellular: Boolean = false

    /**
     * Reads the raw per-chunk map rather than the snapshot, so each completed corridor chunk
     * counts on its own instead of being merged into a group row.
     */
    fun rawCompletedRegions(): List<OfflineRegionUiState> =
        rawRegionStates.values.filter { it.state == OfflineRegionDownloadState.COMPLETED }

    /**
     * The preference is saved first, then connectivity is read again so the snapshot's network
     * flags match the moment of the change; any previous banner is cleared.
     */
    fun setWifiOnly(enabled: Boolean) {
        OfflineMapStorage.setWifiOnlyEnabled(appContext, enabled)
        val (online, onWifi) = OfflineMapStorage.checkNetworkState(appContext)
        _snapshot.update { state ->
            state.copy(
                wifiOnly = enabled,
                isWifiAvailable = onWifi,
                isOnline = online,
                statusBanner = null,
            )
        }
    }

    /**
     * Works in three phases. The snapshot is rebuilt synchronously from
     * OfflineMapStorage.buildCatalog, using the optional position. The tile-package handshake then
     * runs on IO. Saved regions are listed on the main thread, and each status callback
     * republishes the rows.
     */
    fun refreshCatalogAndRegions(currentLat: Double? = null, currentLon: Double? = null) {
        val wifiOnly = OfflineMapStorage.isWifiOnlyEnabled(appContext)
        val (online, onWifi) = OfflineMapStorage.checkNetworkState(appContext)
        val baseCatalog = OfflineMapStorage.buildCatalog(currentLat, currentLon)
        _snapshot.update { state ->
            val existingById = state.regions.associateBy { it.region.id }
            // When raw states exist they are aggregated over the new catalog. Otherwise each
            // catalog region keeps its previous row's progress, copied onto the new region
            // definition, or starts as a blank row.
            val regions = if (rawRegionStates.isNotEmpty()) {
                aggregateForUi(
                    baseCatalog = baseCatalog,
                    sourceMap = rawRegionStates,
                    fallbackCatalog = state.regions,
                )
            } else {
                baseCatalog.map { region ->
                    existingById[region.id]?.copy(region = region) ?: OfflineRegionUiState(region = region)
                }
            }
            state.copy(
                regions = regions,
                wifiOnly = wifiOnly,
                isWifiAvailable = onWifi,
                isOnline = online,
                catalogLoaded = true,
            )
        }
        // The handshake result only fills storageSummary, so it can land before or after the
        // region listing below without either overwriting the other's fields.
        ioScope.launch {
            val handshake = TilePackageHandshake.performHandshake(appContext, appDatabase)
            _lastHandshake.value = handshake
            val availableBytes = OfflineMapStorage.queryAvailableDeviceBytes(appContext)
            _snapshot.update { current ->
                current.copy(
                    storageSummary = current.storageSummary.copy(
                        pmTilesArchiveBytes = handshake.fileSizeBytes,
                        pmTilesArchivePath = handshake.activeTilePath,
                        pmTilesBuildIso = handshake.buildTimestampIso,
                        pmTilesIsStale = handshake.isStale,
                        availableDeviceBytes = availableBytes,
                    ),
                )
            }
        }
        // MapLibre.getInstance is called before OfflineManager is used. Any exception from either
        // call ends up as the banner text and resets catalogLoaded.
        runOnMain {
            try {
                MapLibre.getInstance(appContext)
                val manager = OfflineManager.getInstance(appContext)
                // The tile limit is applied before every listing or download; a region that
                // exceeds it is reported to mapboxTileCountLimitExceeded in attachObserver.
                manager.setOfflineMapboxTileCountLimit(TILE_COUNT_LIMIT)
                manager.listOfflineRegions(
                    object : OfflineManager.ListOfflineRegionsCallback {
                        override fun onList(offlineRegions: Array<OfflineRegion>?) {
                            // Both maps are cleared and refilled from this listing, so entries for
                            // regions that no longer exist drop out. The per-region status
                            // callbacks below re-add entries one at a time.
                            val handles = offlineRegions.orEmpty()
                            activeRegionHandles.clear()
                            rawRegionStates.clear()
                            // With no saved regions, the now empty map is published at once. This
                            // shows the plain catalog with zero downloaded bytes and zero
                            // completed regions.
                            if (handles.isEmpty()) {
                                publishDiscoveredRegions(baseCatalog, rawRegionStates)
                                return
                            }
                            handles.forEach { region ->
                                // The id, name and kind that the download stored in the region's
                                // metadata tie it back to its catalog row or corridor group.
                                val meta = OfflineMapStorage.decodeMetadata(region.metadata)
                                val key = meta?.regionId ?: region.id.toString()
                                activeRegionHandles[key] = region
                                region.getStatus(
                                    object : OfflineRegion.OfflineRegionStatusCallback {
                                        override fun onStatus(status: OfflineRegionStatus?) {
                                            // A null status leaves the region with a handle but no
                                            // raw state entry, so no row is built for it.
                                            if (status == null) return
                                            rawRegionStates[key] = OfflineRegionUiState(
                                                region = baseCatalog.find { it.id == key }
                                                    ?: buildFallbackRegion(key, meta, region, status),
                                                mapLibreRegionId = region.id,
                                                state = if (status.isComplete) {
                                                    OfflineRegionDownloadState.COMPLETED
                                                } else {
                                                    OfflineRegionDownloadState.PAUSED
                                                },
                                                completedResources = status.completedResourceCount,
                                                requiredResources = status.requiredResourceCount,
                                                isRequiredPrecise = status.isRequiredResourceCountPrecise,
                                                downloadedBytes = status.completedResourceSize,
                                                lastUpdatedEpochMs = meta?.createdAtMs?.takeIf { it > 0L },
                                            )
                                            // The observer makes later progress update this entry.
                                            // Each status callback republishes every state found
                                            // so far, so rows appear one by one as callbacks
                                            // arrive.
                                            attachObserver(key, region)
                                            publishDiscoveredRegions(baseCatalog, rawRegionStates)
                                            // The expiry check runs on each status callback, over
                                            // whatever has been discovered up to that point.
                                            pruneExpiredCorridors(rawRegionStates.values.toList())
                                        }

                                        // A status error is ignored, so that region gets no raw
                                        // state entry.
                                        override fun onError(error: String?) = Unit
                                    },
                                )
                            }
                        }

                        // A listing failure sets the banner and clears catalogLoaded; the rows
                        // published earlier in this call stay as they are.
                        override fun onError(error: String) {
                            _snapshot.update { current ->
                                current.copy(
                                    statusBanner = "Offline map engine unavailable: $error",
                                    catalogLoaded = false,
                                )
                            }
                        }
                    },
                )
            } catch (error: Throwable) {
                _snapshot.update { current ->
                    current.copy(
                        statusBanner = "Offline map engine unavailable: ${error.message}",
                        catalogLoaded = false,
                    )
                }
            }
        }
    }

    /**
     * Suspends for its own handshake, then starts a refresh whose region listing completes
     * asynchronously. completedCount is therefore read from the summary as it stands now, which
     * may come from an earlier listing.
     */
    suspend fun checkFreshnessSummary(currentLat: Double? = null, currentLon: Double? = null): String {
        val handshake = TilePackageHandshake.performHandshake(appContext, appDatabase)
        _lastHandshake.value = handshake
        refreshCatalogAndRegions(currentLat, currentLon)
        val snapshot = _snapshot.value
        val completedCount = snapshot.storageSummary.completedRegionCount
        val path = handshake.activeTilePath
        // Priority order is saved packs, then a fresh basemap, then a stale basemap, then nothing.
        // For example, 1 completed region gives "pack", 3 give "packs", and 0 with a fresh path
        // gives the up-to-date text.
        return when {
            completedCount > 0 ->
                "You have $completedCount offline map ${if (completedCount == 1) "pack" else "packs"} saved. Opening Offline Map Packs."
            path != null && !handshake.isStale ->
                "Your offline basemap is up to date. Opening Offline Map Packs."
            path != null ->
                "Your offline basemap is ready for a Wi-Fi refresh. Opening Offline Map Packs."
            else ->
                "No offline map packs downloaded yet. Opening Offline Map Packs so you can save a state."
        }
    }

    /**
     * Starts a download for a catalog region. bypassWifiCheck skips the Wi-Fi-only preference but
     * still requires a connection.
     */
    fun startOrResumeDownload(region: AustralianMapRegion, bypassWifiCheck: Boolean = false) {
        val wifiOnly = OfflineMapStorage.isWifiOnlyEnabled(appContext)
        val (online, onWifi) = OfflineMapStorage.checkNetworkState(appContext)
        val blocked = if (bypassWifiCheck) {
            if (!online) "No internet connection." else null
        } else {
            // canStartDownload returns banner text when the download is blocked, or null when it
            // may start.
            OfflineMapStorage.canStartDownload(wifiOnly, online, onWifi)
        }
        if (blocked != null) {
            _snapshot.update { state ->
                state.copy(
                    isWifiAvailable = onWifi,
                    isOnline = online,
                    statusBanner = blocked,
                )
            }
            return
        }

        // The row is marked downloading before MapLibre confirms. A region not yet in the list is
        // inserted at the top.
        _snapshot.update { state ->
            val existing = state.regions.find { it.region.id == region.id }
            val updated = if (existing != null) {
                state.regions.map { item ->
                    if (item.region.id == region.id) {
                        item.copy(region = region, state = OfflineRegionDownloadState.DOWNLOADING)
                    } else {
                        item
                    }
                }
            } else {
                listOf(OfflineRegionUiState(region = region, state = OfflineRegionDownloadState.DOWNLOADING)) + state.regions
            }
            state.copy(regions = updated)
        }

        runOnMain {
            try {
                MapLibre.getInstance(appContext)
                val manager = OfflineManager.getInstance(appContext)
                manager.setOfflineMapboxTileCountLimit(TILE_COUNT_LIMIT)
                // The handle is looked up by region.id. Handles stored under numeric ids at
                // listing time are found only if region.id equals that text; otherwise a new
                // region is created.
                val existingHandle = activeRegionHandles[region.id]

                // Local-radius and corridor regions are always deleted and recreated, so the new
                // definition takes the region's current bounds and zooms. Other kinds reuse the
                // existing handle and resume it.
                val resetExistingCorridor = region.kind == OfflineRegionKind.LOCAL_RADIUS ||
                    region.kind == OfflineRegionKind.ROUTE_CORRIDOR
                if (existingHandle != null) {
                    if (!resetExistingCorridor) {
                        attachObserver(region.id, existingHandle)
                        existingHandle.setDownloadState(OfflineRegion.STATE_ACTIVE)
                        return@runOnMain
                    }
                    // The handle is stopped before delete. A fresh region is created whether
                    // delete succeeds or fails; on failure the old entries stay in both maps until
                    // onCreate stores the new handle under the same id.
                    existingHandle.setDownloadState(OfflineRegion.STATE_INACTIVE)
                    existingHandle.delete(
                        object : OfflineRegion.OfflineRegionDeleteCallback {
                            override fun onDelete() {
                                activeRegionHandles.remove(region.id)
                                rawRegionStates.remove(region.id)
                                createAndStartRegion(manager, region)
                            }

                            override fun onError(error: String) {
                                createAndStartRegion(manager, region)
                            }
                        },
                    )
                } else {
                    createAndStartRegion(manager, region)
                }
            } catch (error: Throwable) {
                // Any exception marks the row failed, with a default text when the exception has
                // no message.
                markRegionFailed(region.id, error.message ?: "Could not start download.")
            }
        }
    }

    /**
     * Queues route corridor chunks so that they download one after another.
     */
    fun downloadRouteCorridor(plan: CorridorPlan, allowCellular: Boolean = false) {
        // An empty plan returns without touching the snapshot or showing a banner.
        if (plan.chunks.isEmpty()) return
        val (online, onWifi) = OfflineMapStorage.checkNetworkState(appContext)
        if (!online) {
            _snapshot.update { it.copy(isWifiAvailable = false, isOnline = false, statusBanner = "No internet connection. Route map could not be downloaded.") }
            return
        }
        // Unlike startOrResumeDownload, this ignores the Wi-Fi-only preference; only allowCellular
        // decides whether mobile data may be used.
        if (!allowCellular && !onWifi) {
            _snapshot.update { it.copy(isWifiAvailable = false, isOnline = true, statusBanner = "Waiting for Wi-Fi to save offline route map.") }
            return
        }
        // These are stored before anything starts, so a retry can reuse them even if the start
        // below throws.
        lastCorridorPlan = plan
        lastCorridorAllowCellular = allowCellular
        val now = System.currentTimeMillis()
        // Every chunk is written as downloading with the same timestamp, overwriting earlier state
        // for the same ids. A chunk that was paused before is therefore reset here, and
        // startNextCorridorChunkLocked does not skip it.
        for (chunk in plan.chunks) {
            rawRegionStates[chunk.id] = OfflineRegionUiState(
                region = chunk,
                state = OfflineRegionDownloadState.DOWNLOADING,
                lastUpdatedEpochMs = now,
            )
        }
        // The group id comes from the first chunk, falling back to that chunk's own id when the
        // group id is blank. For example, a first chunk with group "" and id "c1" gives "c1".
        val groupId = plan.chunks.firstOrNull()?.corridorGroupId?.ifBlank { plan.chunks.first().id }
        _snapshot.update { current ->
            val nonCorridor = current.regions.filter { it.region.kind != OfflineRegionKind.ROUTE_CORRIDOR }
            val displayed = aggregateForUi(
                baseCatalog = nonCorridor.map { it.region },
                sourceMap = rawRegionStates,
            )
            // activeCorridorUsesCellular reflects the actual network, so with allowCellular true
            // while on Wi-Fi it stays false.
            current.copy(
                regions = displayed,
                isWifiAvailable = onWifi,
                isOnline = online,
                activeCorridorUsesCellular = !onWifi,
                activeCorridorGroupId = groupId,
                lastCompletedCorridorGroupId = null,
                statusBanner = if (!onWifi) "Downloading route map on mobile data..." else "Saving offline map for this trip...",
            )
        }
        runOnMain {
            try {
                MapLibre.getInstance(appContext)
                val manager = OfflineManager.getInstance(appContext)
                manager.setOfflineMapboxTileCountLimit(TILE_COUNT_LIMIT)
                // A new plan replaces any queued chunks and stops the chunk currently downloading.
                // That chunk's handle and raw state are left in place.
                queuedCorridorChunks.clear()
                val currentHandle = activeCorridorChunkId?.let { activeRegionHandles[it] }
                currentHandle?.setDownloadState(OfflineRegion.STATE_INACTIVE)
                activeCorridorChunkId = null
                queuedCorridorChunks.addAll(plan.chunks)
                // Only the first eligible chunk is started here; each later chunk starts from the
                // observer when the one before it completes.
                startNextCorridorChunkLocked(manager)
            } catch (error: Throwable) {
                // If MapLibre setup throws, the queue is emptied and every chunk in the plan is
                // marked failed.
                queuedCorridorChunks.clear()
                activeCorridorChunkId = null
                plan.chunks.forEach { chunk ->
                    markRegionFailed(chunk.id, error.message ?: "Could not start route corridor download.")
                }
            }
        }
    }

    /**
     * Reruns only the chunks not yet completed, keeping the stored cellular choice. When every
     * chunk is complete, it instead switches the snapshot from a group in progress to a
     * finished-group notice.
     */
    fun retryActiveCorridorDownload() {
        val plan = lastCorridorPlan ?: return
        val remainingChunks = plan.chunks.filter { chunk ->
            rawRegionStates[chunk.id]?.state != OfflineRegionDownloadState.COMPLETED
        }
        if (remainingChunks.isNotEmpty()) {
            downloadRouteCorridor(plan.copy(chunks = remainingChunks), allowCellular = lastCorridorAllowCellular)
            return
        }
        // Uses the same group-id rule as downloadRouteCorridor. lastCompletedCorridorGroupId then holds the
        // finished group until clearCompletedCorridorNotice clears it.
        val groupId = plan.chunks.firstOrNull()?.corridorGroupId?.ifBlank { plan.chunks.first().id }
        _snapshot.update { current ->
            current.copy(activeCorridorGroupId = null, lastCompletedCorridorGroupId = groupId)
        }
    }

    fun clearCompletedCorridorNotice() {
        _snapshot.update { current ->
            current.copy(lastCompletedCorridorGroupId = null)
        }
    }

    /**
     * Takes chunks off the front of the queue until one can start. It returns at once while a
     * chunk is active, so repeated calls cannot run two chunks together.
     */
    private fun startNextCorridorChunkLocked(offlineManager: OfflineManager) {
        if (activeCorridorChunkId != null) return
        while (queuedCorridorChunks.isNotEmpty()) {
            val chunk = queuedCorridorChunks.removeFirst()
            val existingState = rawRegionStates[chunk.id]
            // A paused chunk is dropped from the queue rather than put back, and the next chunk is
            // tried.
            if (existingState?.state == OfflineRegionDownloadState.PAUSED) continue

            activeCorridorChunkId = chunk.id
            val existingHandle = activeRegionHandles[chunk.id]
            // An existing handle for this chunk id is deleted first, so every run downloads into a
            // fresh region built from the chunk's current bounds. Its observer is removed so the
            // old region cannot update the chunk's entry.
            if (existingHandle != null) {
                existingHandle.setDownloadState(OfflineRegion.STATE_INACTIVE)
                existingHandle.setObserver(null)
                existingHandle.delete(
                    object : OfflineRegion.OfflineRegionDeleteCallback {
                        override fun onDelete() {
                            activeRegionHandles.remove(chunk.id)
                            createAndStartRegion(offlineManager, chunk)
                        }

                        override fun onError(error: String) {
                            createAndStartRegion(offlineManager, chunk)
                        }
                    },
                )
            } else {
                createAndStartRegion(offlineManager, chunk)
            }
            // The loop only goes on past paused chunks; at most one chunk is started per call.
            break
        }
    }

    /**
     * Rewrites the stored metadata of every corridor chunk in the given groups with the current
     * time, using the same encoding as at creation. Chunks without a live handle are skipped and
     * keep their old raw state. The snapshot is not republished here.
     */
    fun refreshCorridorGroupTimestamp(groupIds: List<String>) {
        if (groupIds.isEmpty()) return
        val groupSet = groupIds.toSet()
        val now = System.currentTimeMillis()
        runOnMain {
            // Replacing a value for an existing key while iterating a ConcurrentHashMap is allowed
            // and does not break the loop.
            for ((key, state) in rawRegionStates) {
                val groupId = state.region.corridorGroupId
                if (state.region.kind == OfflineRegionKind.ROUTE_CORRIDOR && groupSet.contains(groupId)) {
                    val handle = activeRegionHandles[key] ?: continue
                    rawRegionStates[key] = state.copy(lastUpdatedEpochMs = now)
                    // The results of the metadata write, success or error, are ignored.
                    handle.updateMetadata(
                        OfflineMapStorage.encodeMetadata(state.region, now),
                        object : OfflineRegion.OfflineRegionUpdateMetadataCallback {
                            override fun onUpdate(metadata: ByteArray?) = Unit
                            override fun onError(error: String) = Unit
                        },
                    )
                }
            }
        }
    }

    /**
     * OfflineMapStorage decides which discovered regions have expired. Each one is removed from
     * both maps at once, then its MapLibre region is stopped and deleted with the result ignored.
     */
    private fun pruneExpiredCorridors(discovered: List<OfflineRegionUiState>) {
        val expiredIds = OfflineMapStorage.findExpiredCorridorRegionIds(discovered)
        if (expiredIds.isEmpty()) return
        runOnMain {
            for (id in expiredIds) {
                val handle = activeRegionHandles.remove(id)
                rawRegionStates.remove(id)
                handle?.setDownloadState(OfflineRegion.STATE_INACTIVE)
                handle?.setObserver(null)
                handle?.delete(
                    object : OfflineRegion.OfflineRegionDeleteCallback {
                        override fun onDelete() = Unit
                        override fun onError(error: String) = Unit
                    },
                )
            }
        }
    }

    /**
     * A corridor group id expands to all chunk ids in that group; any other id comes back as a
     * one-element list, whether it exists or not. For example, group "g1" with chunks "a" and "b"
     * gives ["a","b"], and "nsw" gives ["nsw"].
     */
    private fun resolveTargetRegionIds(regionOrGroupId: String): List<String> {
        val corridorMatches = rawRegionStates.values
            .filter { it.region.corridorGroupId == regionOrGroupId }
            .map { it.region.id }
        if (corridorMatches.isNotEmpty()) return corridorMatches
        return listOf(regionOrGroupId)
    }

    /**
     * Pausing a group also removes its chunks from the corridor queue and clears the active chunk
     * if it belongs to the group. No other queued chunk is started by this.
     */
    fun pauseDownload(regionId: String) {
        runOnMain {
            val targetIds = resolveTargetRegionIds(regionId)
            val idSet = targetIds.toSet()
            queuedCorridorChunks.removeAll { it.id in idSet }
            if (activeCorridorChunkId in idSet) {
                activeCorridorChunkId = null
            }
            for (targetId in targetIds) {
                // Ids without a live handle are skipped entirely, including the state change
                // below.
                val region = activeRegionHandles[targetId] ?: continue
                // Errors from setDownloadState are swallowed, so one failing region does not stop
                // the rest of the loop.
                runCatching {
                    region.setDownloadState(OfflineRegion.STATE_INACTIVE)
                }
                val current = rawRegionStates[targetId] ?: continue
                // Only downloading entries become paused; completed and failed entries keep their
                // state.
                if (current.state == OfflineRegionDownloadState.DOWNLOADING) {
                    rawRegionStates[targetId] = current.copy(state = OfflineRegionDownloadState.PAUSED)
                }
            }
            // Rows are rebuilt from the non-corridor rows plus raw states, with the previous rows
            // as fallback for catalog entries that have no raw state.
            _snapshot.update { current ->
                val base = current.regions
                    .filter { it.region.kind != OfflineRegionKind.ROUTE_CORRIDOR }
                    .map { it.region }
                current.copy(regions = aggregateForUi(base, rawRegionStates, current.regions))
            }
        }
    }

    /**
     * Downloads a saved region again under the Wi-Fi-only rule, with no bypass.
     */
    fun updateExistingRegion(regionId: String) {
        val wifiOnly = OfflineMapStorage.isWifiOnlyEnabled(appContext)
        val (online, onWifi) = OfflineMapStorage.checkNetworkState(appContext)
        val blocked = OfflineMapStorage.canStartDownload(wifiOnly, online, onWifi)
        if (blocked != null) {
            _snapshot.update { it.copy(isWifiAvailable = onWifi, isOnline = online, statusBanner = blocked) }
            return
        }
        runOnMain {
            // A live handle under exactly this id is required; without one nothing happens and the
            // row is left unchanged.
            val region = activeRegionHandles[regionId] ?: return@runOnMain
            _snapshot.update { current ->
                current.copy(
                    regions = current.regions.map { item ->
                        if (item.region.id == regionId) {
                            item.copy(state = OfflineRegionDownloadState.DOWNLOADING, errorMessage = null)
                        } else {
                            item
                        }
                    },
                )
            }
            val styleURL = region.definition.styleURL
            // The catalog definition is read from the snapshot after the downloading mark. If
            // there is no row for this id it is null, and the style upgrade is skipped.
            val catalogRegion = _snapshot.value.regions.firstOrNull { it.region.id == regionId }?.region

            // Upgrade any persisted region that is still on the legacy broken bundled asset style.
            if (styleURL == LEGACY_BROKEN_ASSET_STYLE_URL && catalogRegion != null) {
                // Recreation goes through createAndStartRegion, so the new region gets that
                // method's fixed style with the catalog region's bounds and zooms.
                val manager = OfflineManager.getInstance(appContext)
                region.setDownloadState(OfflineRegion.STATE_INACTIVE)
                region.setObserver(null)
                region.delete(
                    object : OfflineRegion.OfflineRegionDeleteCallback {
                        override fun onDelete() {
                            activeRegionHandles.remove(regionId)
                            rawRegionStates.remove(regionId)
                            createAndStartRegion(manager, catalogRegion)
                        }

                        override fun onError(error: String) {
                            // If old region delete fails, attempt a fresh re-download with new style anyway.
                            createAndStartRegion(manager, catalogRegion)
                        }
                    },
                )
                return@runOnMain
            }

            // The observer is attached first so it catches progress after invalidation. invalidate
            // asks MapLibre to revalidate the region's cached tiles, and the download is restarted
            // whether invalidation succeeds or fails.
            attachObserver(regionId, region)
            region.invalidate(
                object : OfflineRegion.OfflineRegionInvalidateCallback {
                    override fun onInvalidate() {
                        region.setDownloadState(OfflineRegion.STATE_ACTIVE)
                    }

                    override fun onError(error: String) {
                        region.setDownloadState(OfflineRegion.STATE_ACTIVE)
                    }
                },
            )
        }
    }

    /**
     * A corridor group id deletes every chunk in the group. If none of the targets has a handle,
     * the method only refreshes.
     */
    fun deleteRegion(regionId: String, currentLat: Double? = null, currentLon: Double? = null) {
        runOnMain {
            val targetIds = resolveTargetRegionIds(regionId)
            val targets = targetIds.mapNotNull { id -> activeRegionHandles[id]?.let { id to it } }
            if (targets.isEmpty()) {
                refreshCatalogAndRegions(currentLat = currentLat, currentLon = currentLon)
                return@runOnMain
            }
            // Counts the delete callbacks still outstanding; the refresh runs once, after the last
            // one reports, whether it succeeded or failed. For example, with 3 chunks the refresh
            // follows the third callback. After an error, entries stay in both maps until the
            // refresh's listing clears them.
            var remaining = targets.size
            for ((targetId, region) in targets) {
                region.setDownloadState(OfflineRegion.STATE_INACTIVE)
                region.setObserver(null)
                region.delete(
                    object : OfflineRegion.OfflineRegionDeleteCallback {
                        override fun onDelete() {
                            activeRegionHandles.remove(targetId)
                            rawRegionStates.remove(targetId)
                            remaining -= 1
                            if (remaining <= 0) {
                                refreshCatalogAndRegions(currentLat = currentLat, currentLon = currentLon)
                            }
                        }

                        override fun onError(error: String) {
                            remaining -= 1
                            if (remaining <= 0) {
                                refreshCatalogAndRegions(currentLat = currentLat, currentLon = currentLon)
                            }
                        }
                    },
                )
            }
        }
    }

    /**
     * Removes the downloaded basemap archives from both candidate directories, then resets the
     * stored path and the storage summary.
     */
    fun deletePmTilesArchive() {
        ioScope.launch {
            val candidates = listOf(
                OfflineMapStorage.resolveMapsDir(appContext),
                File(appContext.filesDir, "tiles"),
            )
            for (dir in candidates) {
                if (!dir.exists()) continue
                dir.listFiles()?.forEach { file ->
                    val archiveName = file.name
                    // Any file whose name starts with "australia_" and ends with ".pmtiles" counts
                    // as an archive, australia_latest.pmtiles included; other files are kept.
                    val isArchive = (archiveName == "australia_latest.pmtiles") ||
                        (archiveName.startsWith("australia_") && archiveName.endsWith(".pmtiles"))
                    if (isArchive) {
                        // A failed delete is ignored and the loop moves on to the next file.
                        runCatching { file.delete() }
                    }
                }
            }
            // If writing the meta value fails, the failure is ignored and the summary is still
            // reset.
            runCatching { appDatabase.putMetaValue("base_tiles_path", "") }
            val availableBytes = OfflineMapStorage.queryAvailableDeviceBytes(appContext)
            // The summary shows no archive and is marked stale, whether or not every delete
            // succeeded.
            _snapshot.update { current ->
                current.copy(
                    storageSummary = current.storageSummary.copy(
                        pmTilesArchiveBytes = 0L,
                        pmTilesArchivePath = null,
                        pmTilesBuildIso = null,
                        pmTilesIsStale = true,
                        availableDeviceBytes = availableBytes,
                    ),
                )
            }
        }
    }

    /**
     * Every creation uses one fixed style with no fallback, so a creation error always marks the
     * region failed.
     */
    private fun createAndStartRegion(offlineManager: OfflineManager, region: AustralianMapRegion) {
        createAndStartRegionWithStyle(
            offlineManager,
            region,
            "https://tiles.openfreemap.org/styles/liberty",
            fallbackStyleUrl = null,
        )
    }

    private fun createAndStartRegionWithStyle(
        offlineManager: OfflineManager,
        region: AustralianMapRegion,
        styleUrl: String,
        fallbackStyleUrl: String?,
    ) {
        // Screen density is clamped to 1..2. For example, a density of 3.0 downloads at ratio 2,
        // and 0.75 downloads at ratio 1.
        val pixelRatio = appContext.resources.displayMetrics.density.coerceIn(1f, 2f)
        // LatLngBounds.from takes north, east, south and west in that order.
        val bounds = LatLngBounds.from(
            region.northLat,
            region.eastLon,
            region.southLat,
            region.westLon,
        )
        val definition = OfflineTilePyramidRegionDefinition(
            styleUrl,
            bounds,
            region.minZoom,
            region.maxZoom,
            pixelRatio,
        )
        // The creation time goes into the region's metadata together with the region itself.
        val metadata = OfflineMapStorage.encodeMetadata(region, System.currentTimeMillis())
        offlineManager.createOfflineRegion(
            definition,
            metadata,
            object : OfflineManager.CreateOfflineRegionCallback {
                // The handle is stored under the catalog or chunk id, and the observer is attached
                // before activation so it catches the first status update.
                override fun onCreate(offlineRegion: OfflineRegion) {
                    activeRegionHandles[region.id] = offlineRegion
                    attachObserver(region.id, offlineRegion)
                    offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)
                }

                override fun onError(error: String) {
                    // The fallback style is tried only once: the retry passes null, so a second
                    // failure marks the region failed.
                    if (fallbackStyleUrl != null && fallbackStyleUrl != styleUrl) {
                        createAndStartRegionWithStyle(
                            offlineManager,
                            region,
                            fallbackStyleUrl,
                            fallbackStyleUrl = null,
                        )
                    } else {
                        markRegionFailed(region.id, error)
                    }
                }
            },
        )
    }

    /**
     * Turns MapLibre status reports into raw state under the regionId given here, drives the
     * corridor queue forward, and republishes the rows.
     */
    private fun attachObserver(regionId: String, offlineRegion: OfflineRegion) {
        offlineRegion.setObserver(
            object : OfflineRegion.OfflineRegionObserver {
                override fun onStatusChanged(status: OfflineRegionStatus) {
                    // Falls back to the snapshot row when the raw map has no entry, for example a
                    // catalog region started by startOrResumeDownload; from then on that region
                    // lives in the raw map. Unknown ids are ignored.
                    val existing = rawRegionStates[regionId]
                        ?: _snapshot.value.regions.firstOrNull { it.region.id == regionId }
                        ?: return
                    // Completion wins, and an active region shows as downloading. An inactive one
                    // keeps its previous state, so an inactive report after a pause leaves the row
                    // PAUSED.
                    val state = when {
                        status.isComplete -> OfflineRegionDownloadState.COMPLETED
                        status.downloadState == OfflineRegion.STATE_ACTIVE -> OfflineRegionDownloadState.DOWNLOADING
                        else -> existing.state
                    }
                    // The error message is cleared on every status report, so later progress
                    // removes an earlier failure text.
                    rawRegionStates[regionId] = existing.copy(
                        mapLibreRegionId = offlineRegion.id,
                        state = state,
                        completedResources = status.completedResourceCount,
                        requiredResources = status.requiredResourceCount,
                        isRequiredPrecise = status.isRequiredResourceCountPrecise,
                        downloadedBytes = status.completedResourceSize,
                        errorMessage = null,
                    )
                    if (status.isComplete) {
                        // The region is stopped once it completes.
                        offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE)
                        // A finished corridor chunk hands over to the next queued one.
                        if (activeCorridorChunkId == regionId) {
                            activeCorridorChunkId = null
                            startNextCorridorChunkLocked(OfflineManager.getInstance(appContext))
                        }
                    }
                    // Every status report republishes the whole row list. Once the active corridor
                    // group's row is complete it becomes the finished-group notice, and the corridor
                    // progress banners end when no corridor downloads any more.
                    _snapshot.update { current ->
                        val base = current.regions
                            .filter { it.region.kind != OfflineRegionKind.ROUTE_CORRIDOR }
                            .map { it.region }
                        val regions = aggregateForUi(base, rawRegionStates, current.regions)
                        val corridorDownloading = regions.any {
                            it.region.kind == OfflineRegionKind.ROUTE_CORRIDOR && it.state == OfflineRegionDownloadState.DOWNLOADING
                        }
                        val groupDone = regions.any {
                            it.region.id == current.activeCorridorGroupId && it.state == OfflineRegionDownloadState.COMPLETED
                        }
                        current.copy(
                            regions = regions,
                            storageSummary = current.storageSummary.copy(
                                downloadedMapBytes = regions.sumOf { it.downloadedBytes },
                                availableDeviceBytes = OfflineMapStorage.queryAvailableDeviceBytes(appContext),
                                completedRegionCount = regions.count { it.state == OfflineRegionDownloadState.COMPLETED },
                            ),
                            activeCorridorGroupId = current.activeCorridorGroupId.takeUnless { groupDone },
                            lastCompletedCorridorGroupId = if (groupDone) current.activeCorridorGroupId else current.lastCompletedCorridorGroupId,
                            activeCorridorUsesCellular = corridorDownloading && current.activeCorridorUsesCellular,
                            statusBanner = current.statusBanner.takeUnless {
                                !corridorDownloading && (it == "Saving offline map for this trip..." || it == "Downloading route map on mobile data...")
                            },
                        )
                    }
                }

                override fun onError(error: OfflineRegionError) {
                    markRegionFailed(regionId, error.message)
                }

                // Going over TILE_COUNT_LIMIT stops the region and marks it failed, with the limit
                // shown in the text.
                override fun mapboxTileCountLimitExceeded(limit: Long) {
                    offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE)
                    markRegionFailed(regionId, "Tile count limit of $limit exceeded.")
                }
            },
        )
    }

    /**
     * Called after listing. It rebuilds the rows and recomputes the summary's byte total and
     * completed count from the aggregated rows, so a corridor group counts as one completed region
     * only when all its chunks are complete.
     */
    private fun publishDiscoveredRegions(
        baseCatalog: List<AustralianMapRegion>,
        discoveredStates: ConcurrentHashMap<String, OfflineRegionUiState>,
    ) {
        val regions = aggregateForUi(baseCatalog, discoveredStates)
        // Corridor group rows already hold the sum of their chunks' bytes, so adding up the rows
        // counts every byte once.
        val downloadedBytes = regions.sumOf { it.downloadedBytes }
        val completedCount = regions.count { it.state == OfflineRegionDownloadState.COMPLETED }
        _snapshot.update { current ->
            val summary = current.storageSummary.copy(
                downloadedMapBytes = downloadedBytes,
                availableDeviceBytes = OfflineMapStorage.queryAvailableDeviceBytes(appContext),
                completedRegionCount = completedCount,
            )
            current.copy(
                regions = regions,
                storageSummary = summary,
                catalogLoaded = true,
            )
        }
    }

    /**
     * Builds the display rows in this order: catalog rows in catalog order, then raw entries not
     * in the catalog, then one row per corridor group. A raw state for a catalog id overrides the
     * fallback row but takes the catalog's region definition.
     */
    private fun aggregateForUi(
        baseCatalog: List<AustralianMapRegion>,
        sourceMap: Map<String, OfflineRegionUiState>,
        fallbackCatalog: List<OfflineRegionUiState> = emptyList(),
    ): List<OfflineRegionUiState> {
        val displayed = mutableListOf<OfflineRegionUiState>()
        val catalogIds = mutableSetOf<String>()

        for (baseRegion in baseCatalog) {
            catalogIds.add(baseRegion.id)
            val fallbackState = fallbackCatalog.firstOrNull { it.region.id == baseRegion.id }
            val discoveredState = sourceMap[baseRegion.id]
            val displayState = discoveredState?.copy(region = baseRegion) ?: fallbackState ?: OfflineRegionUiState(region = baseRegion)
            displayed.add(displayState)
        }

        val extraCorridors = mutableMapOf<String, MutableList<OfflineRegionUiState>>()
        for ((id, state) in sourceMap) {
            // Entries outside the catalog that are not grouped corridors (other kinds, or
            // corridors with a blank group id) are shown one by one.
            if (id !in catalogIds) {
                val group = state.region.corridorGroupId
                if (state.region.kind == OfflineRegionKind.ROUTE_CORRIDOR && group.isNotBlank()) {
                    extraCorridors.getOrPut(group) { mutableListOf() }.add(state)
                } else {
                    displayed.add(state)
                }
            }
        }

        for ((groupId, chunks) in extraCorridors) {
            val first = chunks.first()
            // Group state priority is: any downloading, else any failed, else any paused, else any
            // not complete, else complete. For example, chunks COMPLETED, FAILED and PAUSED give
            // FAILED.
            val aggState = when {
                chunks.any { it.state == OfflineRegionDownloadState.DOWNLOADING } -> OfflineRegionDownloadState.DOWNLOADING
                chunks.any { it.state == OfflineRegionDownloadState.FAILED } -> OfflineRegionDownloadState.FAILED
                chunks.any { it.state == OfflineRegionDownloadState.PAUSED } -> OfflineRegionDownloadState.PAUSED
                chunks.any { it.state != OfflineRegionDownloadState.COMPLETED } -> OfflineRegionDownloadState.NOT_DOWNLOADED
                else -> OfflineRegionDownloadState.COMPLETED
            }
            // The group row uses the first chunk's region with the group id as its id, so pause
            // and delete calls with that id reach every chunk through resolveTargetRegionIds.
            val aggregatedRegion = first.region.copy(
                id = groupId,
                coverageSubtitle = "${chunks.size} route corridor segments (14-day auto-cache)",
                estimatedSizeMb = chunks.sumOf { it.region.estimatedSizeMb },
            )
            // Unknown required counts are filled with the average of the known ones, or 800 when
            // none is known. For example, chunks with 1000, 3000 and 0 average 2000, giving a
            // total of 6000.
            val avgRequired = chunks.filter { it.requiredResources > 0 }.map { it.requiredResources }.average().takeIf { !it.isNaN() && it > 0.0 }?.toLong() ?: 800L

            displayed.add(OfflineRegionUiState(
                region = aggregatedRegion,
                mapLibreRegionId = first.mapLibreRegionId,
                state = aggState,
                completedResources = chunks.sumOf { it.completedResources },
                requiredResources = chunks.sumOf { if (it.requiredResources > 0) it.requiredResources else avgRequired },
                isRequiredPrecise = chunks.all { it.isRequiredPrecise },
                downloadedBytes = chunks.sumOf { it.downloadedBytes },
                completedSegments = chunks.count { it.state == OfflineRegionDownloadState.COMPLETED },
                lastUpdatedEpochMs = chunks.mapNotNull { it.lastUpdatedEpochMs }.maxOrNull(),
                errorMessage = chunks.firstNotNullOfOrNull { it.errorMessage },
                totalSegments = chunks.size
            ))
        }
        return displayed
    }

    /**
     * Builds a display region for a listed MapLibre region from its stored definition. It uses
     * meta when given; otherwise it falls back to default texts, the STATE kind and a blank group
     * id.
     */
    private fun buildFallbackRegion(
        key: String,
        meta: ParsedRegionMetadata?,
        mlRegion: OfflineRegion,
        status: OfflineRegionStatus,
    ): AustralianMapRegion {
        val defaultSubtitle = "Saved offline vector map region"
        val name = meta?.name ?: "Saved Map Pack #${mlRegion.id}"
        val subtitle = meta?.coverageSubtitle?.ifBlank { defaultSubtitle } ?: defaultSubtitle
        val bounds = mlRegion.definition.bounds
        // These default coordinates are used only when the stored definition has no bounds.
        val south = bounds?.latitudeSouth ?: -29.0
        val west = bounds?.longitudeWest ?: 138.0
        val north = bounds?.latitudeNorth ?: -20.0
        val east = bounds?.longitudeEast ?: 153.0
        return AustralianMapRegion(
            id = key,
            name = name,
            coverageSubtitle = subtitle,
            southLat = south,
            westLon = west,
            northLat = north,
            eastLon = east,
            minZoom = mlRegion.definition.minZoom,
            maxZoom = mlRegion.definition.maxZoom,
            estimatedSizeMb = (status.completedResourceSize / (1024.0 * 1024.0)).roundToInt().coerceAtLeast(1),
            kind = meta?.kind ?: OfflineRegionKind.STATE,
            corridorGroupId = meta?.corridorGroupId ?: "",
        )
    }

    /**
     * Marks the raw entry failed when one exists and rebuilds the rows; otherwise only the
     * matching snapshot row is changed.
     */
    private fun markRegionFailed(regionId: String, message: String) {
        // The corridor check is read before the state is replaced. For corridors, the cellular
        // flag is reset and a failure banner is shown; other regions keep the current banner.
        val isCorridor = rawRegionStates[regionId]?.region?.kind == OfflineRegionKind.ROUTE_CORRIDOR
        rawRegionStates[regionId]?.let { existing ->
            rawRegionStates[regionId] = existing.copy(
                state = OfflineRegionDownloadState.FAILED,
                errorMessage = message,
            )
        }
        _snapshot.update { current ->
            val regions = if (rawRegionStates.containsKey(regionId)) {
                val catalog = current.regions.filter { it.region.kind != OfflineRegionKind.ROUTE_CORRIDOR }.map { it.region }
                aggregateForUi(catalog, rawRegionStates, current.regions)
            } else {
                current.regions.map { item ->
                    if (item.region.id == regionId) {
                        item.copy(
                            state = OfflineRegionDownloadState.FAILED,
                            errorMessage = message,
                        )
                    } else {
                        item
                    }
                }
            }
            current.copy(
                regions = regions,
                activeCorridorUsesCellular = if (isCorridor) false else current.activeCorridorUsesCellular,
                statusBanner = if (isCorridor) "Route map download failed: $message" else current.statusBanner,
            )
        }
    }

    /**
     * Runs the block inline when already on the main thread, so main-thread callers see its
     * effects at once; from any other thread it is posted and runs later.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    companion object {
        private const val TILE_COUNT_LIMIT = 500_000L

        /** Style URL of older saved regions; regions still using it are recreated with the current style. */
        private const val LEGACY_BROKEN_ASSET_STYLE_URL = "asset://style/outback_liberty_offline.json"

    }
}
