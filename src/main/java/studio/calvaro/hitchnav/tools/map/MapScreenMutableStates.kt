package studio.calvaro.hitchnav.tools.map

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

import kotlinx.coroutines.Job

import org.maplibre.android.maps.MapLibreMap

import studio.calvaro.hitchnav.core.data.CorridorFuelAdvice
import studio.calvaro.hitchnav.core.data.CorridorPlan
import studio.calvaro.hitchnav.core.data.MapPoiItem
import studio.calvaro.hitchnav.tools.camps.CampStopPlace
import studio.calvaro.hitchnav.tools.nav.CalculatedRoute
import studio.calvaro.hitchnav.tools.nav.OvernightPromptDecision

/**
 * Mutable MapScreen state **holders**: map/camera anchors, placement drafts, fuel UI,
 * overnight suggestions, viewport and the pending queue.
 */
internal class MapScreenMutableStates(
    val mapRef: MutableState<MapLibreMap?>,
    val styleReady: MutableState<Boolean>,
    val hasCenteredOnFirstFix: MutableState<Boolean>,
    /** Current map bearing in degrees. */
    val mapBearingDeg: MutableFloatState,
    /** Zoom chosen by the driver while driving; null when unset. */
    val userManualDrivingZoom: MutableState<Double?>,
    /** User chose fixed north-up while navigating. */
    val northUpLocked: MutableState<Boolean>,
    val filterDrawerOpen: MutableState<Boolean>,
    val lastUserPanAtMs: MutableLongState,
    /** Whether the camera follows the driver. */
    val drivingFollowArmed: MutableState<Boolean>,
    val selectedPortalPoi: MutableState<PortalExplorePoi?>,
    val editingPortalPoi: MutableState<PortalExplorePoi?>,
    /** Pending job that reloads POIs after the camera settles. */
    val cameraIdleJob: MutableState<Job?>,
    val lastIdleReloadLat: MutableState<Double>,
    val lastIdleReloadLon: MutableState<Double>,
    val lastIdleReloadZoom: MutableState<Double>,
    /** POI whose pin is being moved. */
    val movingPinPoi: MutableState<MapPoiItem?>,
    val editingPoi: MutableState<MapPoiItem?>,
    val showAddPinSheet: MutableState<Boolean>,
    val placingPinDraft: MutableState<PendingMapPinDraft?>,
    val freshnessSheetOpen: MutableState<Boolean>,
    val isRefreshingDatasets: MutableState<Boolean>,
    val freshnessStatusNote: MutableState<String?>,
    val showCoverageBar: MutableState<Boolean>,
    /** Corridor plan offered for saving to offline map storage. */
    val pendingCellularCorridorPlan: MutableState<CorridorPlan?>,
    val pendingOfflineCaseARoute: MutableState<CalculatedRoute?>,
    val pendingOfflineCaseBRoute: MutableState<CalculatedRoute?>,
    val autoCorridorChipDismissed: MutableState<Boolean>,
    val routeSearchOpen: MutableState<Boolean>,
    val freeDriveProbedSpeedLimitKmh: MutableState<Int?>,
    /** Last road heading in degrees during Free Drive. */
    val freeDriveRoadBearingDeg: MutableState<Double?>,
    /** Current map surface size. */
    val mapViewportSize: MutableState<IntSize>,
    val isCompactLandscapeViewport: MutableState<Boolean>,
    /** Whether the map shares the window with a second pane. */
    val isSplitPaneViewport: MutableState<Boolean>,
    val weatherBriefingSheetOpen: MutableState<Boolean>,
    /** Selected corridor fuel-stop advice. */
    val corridorFuelAdvice: MutableState<CorridorFuelAdvice?>,
    val showInRangeServosDialog: MutableState<Boolean>,
    val fuelRangeSheetOpen: MutableState<Boolean>,
    val pendingOvernightDecision: MutableState<OvernightPromptDecision?>,
    val overnightPickerDecision: MutableState<OvernightPromptDecision?>,
    val overnightCamps: MutableState<List<CampStopPlace>>,
    val overnightCampsLoading: MutableState<Boolean>,
    val dismissedOvernightRouteId: MutableState<String?>,
    val isOnline: MutableState<Boolean>,
    val pendingQueueFlushCounter: MutableIntState,
)
