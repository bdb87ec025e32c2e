/*
 * Defers a navigation upgrade until the device has validated internet, then carries it out once. A
 * caller arms a single PendingSignalJob, which goes into a SignalRestoreStateMachine and is
 * mirrored in a StateFlow snapshot for the UI; the caller then polls
 * pollConnectivityAndExecuteIfReady repeatedly. Each poll reads navigation and offline-map state,
 * asks the machine whether this connectivity sample releases the job, and then either upgrades a
 * direct-bearing route to a road route and plans a corridor download (case A) or only plans the
 * corridor download (case B). Every machine access holds the same lock, while route work and
 * downloads run outside it.
 */
package studio.calvaro.hitchnav.tools.nav

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import studio.calvaro.hitchnav.core.data.OfflineMapDownloadManager
import studio.calvaro.hitchnav.core.data.OfflineMapStorage
import studio.calvaro.hitchnav.core.data.OfflineRegionDownloadState
import studio.calvaro.hitchnav.core.data.OfflineRegionKind
import studio.calvaro.hitchnav.core.data.RigProfile
import studio.calvaro.hitchnav.core.voice.HitchSpeechQueue
import studio.calvaro.hitchnav.core.voice.SpeechPriority

/**
 * Holds **at most one** pending “start when online” job.
 *
 * Integrated with:
 * - [NavigationCoordinator] (current route/state)
 * - [OfflineMapDownloadManager] (completed vs downloading corridor maps)
 * - [HitchSpeechQueue] (short status speech when upgrades begin)
 *
 * All state machine access is serialized via a plain lock object.
 */
class PendingSignalNavQueue(
    private val context: Context,
    private val navigationCoordinator: NavigationCoordinator,
    private val offlineMapManager: OfflineMapDownloadManager,
    private val speechQueue: HitchSpeechQueue
) {
    /**
     * Connectivity checks use the application context rather than the context passed in.
     */
    private val appContext = context.applicationContext
    private val lock = Any()
    /**
     * Owns the pending job and retry bookkeeping; it is only touched inside synchronized(lock).
     */
    private val machine = SignalRestoreStateMachine()
    /**
     * UI mirror of the job: replaced whole on arm and clear, and partly copied during polling.
     */
    private val _snapshot = MutableStateFlow(SignalRestoreUiSnapshot())
    val snapshot: StateFlow<SignalRestoreUiSnapshot> = _snapshot.asStateFlow()

    /**
     * Replaces any earlier job, since the machine holds at most one; the status text depends only
     * on the mode, and isRestoring starts false.
     */
    fun arm(job: PendingSignalJob) {
        synchronized(lock) {
            machine.arm(job)
            _snapshot.value = SignalRestoreUiSnapshot(
                activeJob = job,
                isExecuting = false,
                statusNote = if (job.mode == PendingSignalMode.CASE_A_ROUTE_AND_MAP) {
                    "Waiting for signal to build road route & save map..."
                } else {
                    "Waiting for signal to save offline route map..."
                }
            )
        }
    }

    /**
     * Drops the job and resets the snapshot to defaults; polling also calls this when the trip has
     * ended or no map work remains.
     */
    fun clear() {
        synchronized(lock) {
            machine.clear()
            _snapshot.value = SignalRestoreUiSnapshot()
        }
    }

    fun hasPendingJob(): Boolean = synchronized(lock) { machine.pendingJob != null }

    /**
     * Instance shortcut to the companion check, using the application context.
     */
    fun isValidatedInternetNow(): Boolean = Companion.isValidatedInternet(appContext)

    /**
     * Performs download upgrades only when connectivity is "validated" internet.
     */
    suspend fun pollConnectivityAndExecuteIfReady(
        currentLat: Double?,
        currentLon: Double?,
        rigProfile: RigProfile,
        nowMs: Long = System.currentTimeMillis()
    ) {
        // Sampled once for the activity check; case B reads the state again later for the current
        // route.
        val nav = navigationCoordinator.state.value
        val hasJob = synchronized(lock) { machine.pendingJob != null }
        if (!hasJob) return
        // Navigation must still be active when signal returns.
        if (!nav.isNavigating && !nav.isCalculating && !nav.isPreviewingRoutes) {
            // With no navigation, calculation or route preview there is nothing to upgrade, so the
            // job is dropped.
            clear()
            return
        }

        val mapSnap = offlineMapManager.snapshot.value
        // Only route-corridor regions gate the upgrade; other offline regions are ignored.
        val corridorRows = mapSnap.regions.filter { it.region.kind == OfflineRegionKind.ROUTE_CORRIDOR }
        val anyCorridorDownloading = corridorRows.any { row -> row.state == OfflineRegionDownloadState.DOWNLOADING }
        val anyCorridorFailed = corridorRows.any { row -> row.state == OfflineRegionDownloadState.FAILED }
        val online = Companion.isValidatedInternet(appContext)

        // A corridor download is still in flight without signal: retry later.
        if (anyCorridorDownloading && !online) {
            // Both offline corridor guards return before onConnectivitySample, so the machine
            // never receives these samples.
            synchronized(lock) { machine.markNeedsRetryOnNextSignal(nowMs) }
            return
        }

        // Failed corridor: wait for the next clean signal transition before auto-retry.
        if (anyCorridorFailed && !online) {
            synchronized(lock) { machine.markNeedsRetryOnNextSignal(nowMs) }
            return
        }

        // The machine decides whether this sample releases the job; null means keep waiting. An
        // online sample with a FAILED corridor reaches this line, because the two guards above
        // fire only when offline.
        val job = synchronized(lock) { machine.onConnectivitySample(online, nowMs) } ?: return

        _snapshot.update { it.copy(isExecuting = true, statusNote = "Signal restored — updating trip...") }

        // Case A yields the upgraded route or null; case B always returns inside its branch, so
        // only case A reaches the code after this when.
        val promotedRoute = when (job.mode) {
            PendingSignalMode.CASE_A_ROUTE_AND_MAP -> {
                // Position falls back to the first waypoint; with neither available, the poll
                // returns.
                val lat = currentLat ?: job.waypoints.firstOrNull()?.latitude
                val lon = currentLon ?: job.waypoints.firstOrNull()?.longitude
                // Any exception from the upgrade becomes null, which is handled below as a retry.
                if (lat == null || lon == null) null else runCatching {
                    navigationCoordinator.upgradeDirectBearingToRoadRoute(
                        lat, lon, job.destination, job.tripTitle, rigProfile
                    )
                }.getOrNull()
            }
            PendingSignalMode.CASE_B_MAP_ONLY -> {
                val route = navigationCoordinator.state.value.route
                // Map-only work needs a real road route; a missing or direct-bearing route, or a
                // corridor still downloading, defers the job to a later signal.
                if (route == null || route.isDirectBearing) {
                    synchronized(lock) { machine.markNeedsRetryOnNextSignal(System.currentTimeMillis()) }
                    _snapshot.update { it.copy(isExecuting = false) }
                    return
                }
                if (anyCorridorDownloading) {
                    synchronized(lock) { machine.markNeedsRetryOnNextSignal(System.currentTimeMillis()) }
                    _snapshot.update { it.copy(isExecuting = false) }
                    return
                }
                // Only the route ahead of the current position is planned, and completed regions
                // are passed in as existing inventory; when the completed list is empty, the full
                // region snapshot is used instead.
                val forward = OfflineMapStorage.sliceRouteForward(route.coordinates, currentLat, currentLon)
                val rawInventory = offlineMapManager.rawCompletedRegions().ifEmpty { offlineMapManager.snapshot.value.regions }
                val plan = OfflineMapStorage.planRouteCorridor(
                    routeId = route.id,
                    tripTitle = job.tripTitle,
                    routePoints = forward,
                    completedRegions = rawInventory
                )
                // No chunks left to save means the job is finished.
                if (plan.chunks.isEmpty()) {
                    clear()
                    return
                }
                speechQueue.enqueue(
                    text = "Signal's back — saving the rest of your route map now.",
                    priority = SpeechPriority.ADVISORY
                )
                offlineMapManager.downloadRouteCorridor(plan, allowCellular = job.allowCellular)
                // The job stays armed after the download starts: the machine is marked for retry
                // rather than cleared.
                synchronized(lock) { machine.markNeedsRetryOnNextSignal(System.currentTimeMillis()) }
                _snapshot.update { it.copy(isExecuting = false, statusNote = "Saving remaining route map...") }
                return
            }
        }

        // A failed or skipped road upgrade keeps the job for the next signal and turns off the
        // restoring flag.
        if (promotedRoute == null) {
            synchronized(lock) { machine.markNeedsRetryOnNextSignal(System.currentTimeMillis()) }
            _snapshot.update { it.copy(isExecuting = false) }
            return
        }

        // Case A plans the corridor along the new road route from the current spot, with the same
        // inventory fallback as case B.
        val forward = OfflineMapStorage.sliceRouteForward(promotedRoute.coordinates, currentLat, currentLon)
        val rawInventory = offlineMapManager.rawCompletedRegions().ifEmpty { offlineMapManager.snapshot.value.regions }
        val plan = OfflineMapStorage.planRouteCorridor(
            routeId = promotedRoute.id,
            tripTitle = job.tripTitle,
            routePoints = forward,
            completedRegions = rawInventory
        )
        if (plan.chunks.isNotEmpty()) {
            speechQueue.enqueue(
                text = "Signal's back — switching to road navigation and saving your route map.",
                priority = SpeechPriority.NAVIGATION
            )
            offlineMapManager.downloadRouteCorridor(plan, allowCellular = job.allowCellular)
            // The machine records the upgraded route id, and the snapshot is then rebuilt from the
            // job the machine now holds.
            synchronized(lock) { machine.markRouteUpgradedNeedMap(promotedRoute.id, System.currentTimeMillis()) }
            _snapshot.update {
                SignalRestoreUiSnapshot(
                    activeJob = synchronized(lock) { machine.pendingJob },
                    isExecuting = false,
                    statusNote = "Saving route map from current spot..."
                )
            }
        } else {
            // The road route is in place and no chunks are missing, so the switch is announced and
            // the job cleared.
            speechQueue.enqueue(
                text = "Signal's back — switching to road navigation.",
                priority = SpeechPriority.NAVIGATION
            )
            clear()
        }
    }

    companion object {
        /**
         * True only when the active network (or, failing that, any network) has
         * [NetworkCapabilities.NET_CAPABILITY_INTERNET], is **validated** and is not behind a captive portal.
         */
        fun isValidatedInternet(context: Context): Boolean {
            // A missing connectivity service counts as offline.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
            val active = cm.activeNetwork
            val caps = active?.let { cm.getNetworkCapabilities(it) }
            // Example: if the active Wi-Fi is flagged as a captive portal, it fails here, but a
            // validated cellular network found below still yields true.
            if (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
            ) return true

            // If listing networks throws, the empty array makes the result false.
            return runCatching { cm.allNetworks }.getOrDefault(emptyArray()).any { net ->
                val c = cm.getNetworkCapabilities(net) ?: return@any false
                c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                    !c.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
            }
        }
    }
}
