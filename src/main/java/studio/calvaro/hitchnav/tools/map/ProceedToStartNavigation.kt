/*
 * Decides how a previewed route is confirmed, from the network state and how far completed offline
 * regions already cover the route. Control runs top to bottom and stops at the first outcome that
 * applies. An offline direct-bearing route, or an offline route that is not fully covered, is
 * parked in its pending state. A fully covered route, or one whose corridor plan has no chunks, is
 * confirmed at once. Otherwise Wi-Fi or Ethernet confirms the route and starts the corridor
 * download, while any other connection only stores the plan without confirming.
 */
package studio.calvaro.hitchnav.tools.map

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import studio.calvaro.hitchnav.core.data.OfflineMapDownloadManager
import studio.calvaro.hitchnav.core.data.OfflineMapStorage
import studio.calvaro.hitchnav.core.data.OfflineRegionUiState
import studio.calvaro.hitchnav.core.data.RouteOfflineCoverageStatus
import studio.calvaro.hitchnav.core.location.GpsTelemetrySnapshot
import studio.calvaro.hitchnav.core.data.CorridorPlan
import studio.calvaro.hitchnav.tools.nav.CalculatedRoute
import studio.calvaro.hitchnav.tools.nav.NavigationCoordinator

/**
 * Network check, IO coverage check and corridor planning before the selected route is confirmed.
 */
suspend fun proceedToStartNavigation(
    context: Context,
    previewRoute: CalculatedRoute,
    onClearPendingSignalJob: () -> Unit,
    offlineMapManager: OfflineMapDownloadManager,
    navCoord: NavigationCoordinator,
    completedRegions: List<OfflineRegionUiState>,
    pendingOfflineCaseARoute: MutableState<CalculatedRoute?>,
    pendingOfflineCaseBRoute: MutableState<CalculatedRoute?>,
    gps: State<GpsTelemetrySnapshot>,
    tripTitle: String,
    autoCorridorChipDismissed: MutableState<Boolean>,
    pendingCellularCorridorPlan: MutableState<CorridorPlan?>,
) {
    val (isConnectedInternet, isWifiOrEthernet) = OfflineMapStorage.checkNetworkState(context)

    val coverageResult = withContext(Dispatchers.IO) {
        checkRouteCoverage(previewRoute, completedRegions)
    }

    // This is checked before coverage, so an offline direct-bearing route lands in case A even
    // when it is fully covered.
    if (!isConnectedInternet && previewRoute.isDirectBearing) {
        pendingOfflineCaseARoute.value = previewRoute
        return
    }

    if (coverageResult.status == RouteOfflineCoverageStatus.FULLY_COVERED) {
        onClearPendingSignalJob()
        if (coverageResult.coveredCorridorGroupIds.isNotEmpty()) {
            offlineMapManager.refreshCorridorGroupTimestamp(coverageResult.coveredCorridorGroupIds)
        }
        navCoord.confirmSelectedRoute()
        return
    }

    if (!isConnectedInternet) {
        pendingOfflineCaseBRoute.value = previewRoute
        return
    }

    // The corridor is planned only for the part of the route ahead of the last GPS fix.
    val forwardPoints = withContext(Dispatchers.IO) {
        sliceForwardPoints(previewRoute, gps)
    }
    val plan = withContext(Dispatchers.IO) {
        planCorridor(previewRoute, tripTitle, forwardPoints, completedRegions)
    }

    // With no chunks there is nothing to download, so the route is confirmed without calling the
    // download manager.
    if (plan.chunks.isEmpty()) {
        navCoord.confirmSelectedRoute()
        return
    }

    if (isWifiOrEthernet) {
        autoCorridorChipDismissed.value = false
        navCoord.confirmSelectedRoute()
        offlineMapManager.downloadRouteCorridor(plan, false)
    } else {
        pendingCellularCorridorPlan.value = plan
    }
}
