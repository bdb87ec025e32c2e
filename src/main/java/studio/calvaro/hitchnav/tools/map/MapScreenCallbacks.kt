package studio.calvaro.hitchnav.tools.map

import org.maplibre.android.maps.MapLibreMap
import studio.calvaro.hitchnav.core.data.MapPoiItem
import studio.calvaro.hitchnav.core.data.RigProfile
import studio.calvaro.hitchnav.tools.nav.NavWaypoint
import studio.calvaro.hitchnav.tools.nav.PendingSignalJob

/** Bundles the callbacks the map screen hands to its parts; nullable ones are optional. */
private class MapScreenCallbacks(
    val onOpenStormTracker: () -> Unit,
    val onRefreshAllDatasets: (suspend (lat: Double, lon: Double) -> String)?,
    val onStartRouteFromExplore: ((lat: Double, lon: Double, dest: NavWaypoint, rig: RigProfile) -> Unit)?,
    val onStopFreeDrive: (() -> Unit)?,
    val onDismissClearanceAlert: () -> Unit,
    val onDismissStormWarning: () -> Unit,
    val onDismissDuskAlert: () -> Unit,
    val onDismissStateBorder: () -> Unit,
    val onDismissSchoolZone: () -> Unit,
    val onPushToTalk: (() -> Unit)?,
    val onMicStatusTap: (() -> Unit)?,
    val onArmPendingSignalJob: (PendingSignalJob) -> Unit,
    val onClearPendingSignalJob: () -> Unit,
    val onLogFillUpFromMap: (() -> Unit)?,
    val onOpenFuelScreen: (() -> Unit)?,
    val onBack: () -> Unit,
    val onRequestLocationPermission: () -> Unit,
    val onToggleTheme: () -> Unit,
    val reloadPoisForVisibleRegion: () -> Unit,
    val latestReloadPois: () -> Unit,
    val loadMapStyle: (MapLibreMap, Boolean) -> Unit,
    val resolveDrivingCameraPadding: () -> DoubleArray,
    val onBackToVanClick: () -> Unit,
    val onNavigateToPoi: (MapPoiItem) -> Unit,
    val onNavigateToPortalPoi: (PortalExplorePoi) -> Unit,
    val onRecentreGps: () -> Unit,
    val onDownloadPreviewRouteMap: () -> Unit,
    val insertStopIntoPreviewRoute: (NavWaypoint) -> Unit,
    val proceedToStartNavigation: () -> Unit,
    val onStartNavigationWithOfflineCheck: () -> Unit,
    val onToggleNorthUp: () -> Unit
)
