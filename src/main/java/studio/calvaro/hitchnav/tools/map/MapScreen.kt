/*
 * The map screen, written from its pieces in this package: a MapView with the offline style, the
 * vehicle puck and every layer binder (POIs, explore POIs, satellite, weather, route, tracer and
 * coverage); layer filters, pins, the card of a tapped explore POI, the data freshness and offline
 * packs sheets, the weather pill, and the route preview and turn panel of the navigate mode.
 */
package studio.calvaro.hitchnav.tools.map

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import studio.calvaro.hitchnav.core.data.AppDatabase
import studio.calvaro.hitchnav.core.data.AppDatabaseMetadataStore
import studio.calvaro.hitchnav.core.data.CorridorDownloadPillMapper
import studio.calvaro.hitchnav.core.data.CorridorDownloadPillState
import studio.calvaro.hitchnav.core.data.CorridorFuelAdvice
import studio.calvaro.hitchnav.core.data.CorridorPlan
import studio.calvaro.hitchnav.core.data.FuelRangeAdvisor
import studio.calvaro.hitchnav.core.data.DatasetFreshness
import studio.calvaro.hitchnav.core.data.DiscountRuleRepository
import studio.calvaro.hitchnav.core.data.FreshnessLevel
import studio.calvaro.hitchnav.core.data.FuelRepository
import studio.calvaro.hitchnav.core.data.GarageRepository
import studio.calvaro.hitchnav.core.data.GarageState
import studio.calvaro.hitchnav.core.data.MapBounds
import studio.calvaro.hitchnav.core.data.MapLayerKind
import studio.calvaro.hitchnav.core.data.MapPoiItem
import studio.calvaro.hitchnav.core.data.MapPoiRepository
import studio.calvaro.hitchnav.core.data.OfflineMapDownloadManager
import studio.calvaro.hitchnav.core.data.RigProfile
import studio.calvaro.hitchnav.core.data.TouringSettings
import studio.calvaro.hitchnav.core.dialogue.MapVoiceCommand
import studio.calvaro.hitchnav.core.guardian.ActiveSchoolZoneAlert
import studio.calvaro.hitchnav.core.guardian.ActiveSpeedLimitState
import studio.calvaro.hitchnav.core.guardian.ActiveStormWarning
import studio.calvaro.hitchnav.core.guardian.DuskWarningAlert
import studio.calvaro.hitchnav.core.guardian.PassiveClearanceAlert
import studio.calvaro.hitchnav.core.guardian.StateBorderCrossingAlert
import studio.calvaro.hitchnav.core.guardian.WeatherRiskCoordinator
import studio.calvaro.hitchnav.core.location.FreeDriveRecordingState
import studio.calvaro.hitchnav.core.location.LocationRepository
import studio.calvaro.hitchnav.core.voice.WakeWordUiState
import studio.calvaro.hitchnav.tools.antenna.AntennaChipButton
import studio.calvaro.hitchnav.tools.camps.CampsStopsRepository
import studio.calvaro.hitchnav.tools.coverage.CoverageOverlayPrefsState
import studio.calvaro.hitchnav.tools.coverage.CoverageOverlayStore
import studio.calvaro.hitchnav.tools.coverage.MapCoverageOverlayBinder
import studio.calvaro.hitchnav.tools.nav.CalculatedRoute
import studio.calvaro.hitchnav.tools.nav.FreeDriveRoadProbe
import studio.calvaro.hitchnav.tools.nav.MapRouteLayerBinder
import studio.calvaro.hitchnav.tools.nav.NavWaypoint
import studio.calvaro.hitchnav.tools.nav.NavigationCoordinator
import studio.calvaro.hitchnav.tools.nav.OvernightStopPlanner
import studio.calvaro.hitchnav.tools.camps.CampStopPlace
import studio.calvaro.hitchnav.tools.nav.PendingSignalJob
import studio.calvaro.hitchnav.tools.nav.PendingSignalMode
import studio.calvaro.hitchnav.tools.nav.NavPolylineUtils
import studio.calvaro.hitchnav.tools.nav.SignalRestoreUiSnapshot
import studio.calvaro.hitchnav.tools.tracer.MapTracerLayerBinder
import studio.calvaro.hitchnav.tools.tracer.TracerRepository
import studio.calvaro.hitchnav.ui.ScreenTopBar
import studio.calvaro.hitchnav.ui.isOnlineNow
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/**
 * Hosts a MapLibre MapView that is rebuilt whenever the dusk setting changes, binds every layer
 * once its style loads, and then drives those layers from collected state. POIs reload on camera
 * idle and filter changes, the puck and camera follow each fix, and routes, tracer, satellite and
 * weather follow their own state. The bottom panel shows one mode chosen by a fixed priority, and
 * sheets and dialogs sit over the map.
 */
@Composable
fun MapScreen(
    locationRepository: LocationRepository,
    weatherRiskCoordinator: WeatherRiskCoordinator?,
    onOpenStormRadar: () -> Unit,
    garageRepository: GarageRepository,
    mapPoiRepository: MapPoiRepository,
    offlineMapManager: OfflineMapDownloadManager,
    mapCoordinator: MapVoiceCommandCoordinator,
    mapVoiceCommands: Flow<MapVoiceCommand>?,
    appDatabase: AppDatabase?,
    onRefreshAllDatasets: (suspend (lat: Double, lon: Double) -> String)?,
    coverageOverlayStore: CoverageOverlayStore?,
    navigationCoordinator: NavigationCoordinator?,
    onFreeDriveOpenWaypoint: ((lat: Double, lon: Double, waypoint: NavWaypoint, rigProfile: RigProfile) -> Unit)?,
    onFreeDriveSpeedProbe: (suspend (lat: Double, lon: Double, heading: Double?) -> Int?)?,
    onFreeDriveRoadProbe: (suspend (lat: Double, lon: Double, heading: Double?) -> FreeDriveRoadProbe)?,
    tracerRepository: TracerRepository?,
    displayMode: MapDisplayMode,
    freeDriveMapPresentation: Boolean,
    freeDriveExploreBrowse: Boolean,
    freeDriveState: FreeDriveRecordingState,
    onStopFreeDriveFromMap: (() -> Unit)?,
    activeAlert: ActiveSpeedLimitState,
    clearanceAlert: PassiveClearanceAlert?,
    stormWarning: ActiveStormWarning?,
    duskWarning: DuskWarningAlert?,
    stateBorderAlert: StateBorderCrossingAlert?,
    activeSchoolZoneAlert: ActiveSchoolZoneAlert?,
    onDismissAlert: () -> Unit,
    onDismissStormWarning: () -> Unit,
    onDismissDuskWarning: () -> Unit,
    onDismissStateBorderAlert: () -> Unit,
    onDismissSchoolZoneAlert: () -> Unit,
    showVoicePushToTalkFab: Boolean,
    showOffRouteBanner: Boolean,
    onVoicePushToTalk: (() -> Unit)?,
    isVoiceListening: Boolean,
    touringSettings: TouringSettings,
    campsStopsRepository: CampsStopsRepository?,
    fuelRepository: FuelRepository?,
    discountRuleRepository: DiscountRuleRepository?,
    onOpenSmartBowserPrompt: (() -> Unit)?,
    wakeWordState: WakeWordUiState,
    onMicStatusTap: (() -> Unit)?,
    signalRestoreSnapshot: SignalRestoreUiSnapshot,
    onArmPendingSignalJob: (PendingSignalJob) -> Unit,
    onClearPendingSignalJob: () -> Unit,
    onBack: () -> Unit,
    onRequestLocation: () -> Unit,
    onToggleDuskMode: () -> Unit,
    onOpenFuelLogbook: () -> Unit,
) {
    val context = LocalContext.current
    val colors = HitchNavTheme.colors
    val isDusk = colors.isDuskMode
    val scope = rememberCoroutineScope()
    // NAVIGATE is the pure navigation view: it has no POI layers, no rotate gesture and no chip
    // row, and it shows the route search panel at the bottom.
    val isPureNavigation = displayMode == MapDisplayMode.NAVIGATE
    val uiState = mapCoordinator.uiState.collectAsState()
    val gps = locationRepository.telemetry.collectAsState()
    val garage = garageRepository.state.collectAsState()
    val packs by offlineMapManager.snapshot.collectAsState()
    // Sources that may be absent fall back to a flow holding a default or null, so every state
    // below can be collected without a branch.
    val coverageState = (coverageOverlayStore?.state ?: MutableStateFlow(CoverageOverlayPrefsState())).collectAsState()
    val enabledExploreLayers = PortalExplorePoiStore.enabledLayers.collectAsState()
    val navState by (navigationCoordinator?.state ?: MutableStateFlow(null)).collectAsState()
    val tracerState by (tracerRepository?.state ?: MutableStateFlow(null)).collectAsState()
    val weather by (weatherRiskCoordinator?.state ?: MutableStateFlow(null)).collectAsState()

    // Null until the current map view's style has loaded; effects below return early or pass null
    // while it is null.
    val mapRef = remember { mutableStateOf<MapLibreMap?>(null) }
    // Reset to false when a new map view is built and set true once all layers exist, so effects
    // keyed on it run again after the new style is ready.
    val styleReady = remember { mutableStateOf(false) }
    // Remembered by the screen, not the map view, so auto-centring on the first fix happens once
    // even across dusk changes.
    val hasCenteredOnFirstFix = remember { mutableStateOf(false) }
    // The running POI reload; each new reload cancels it so a slow query cannot overwrite newer
    // results.
    val poiReloadJob = remember { mutableStateOf<Job?>(null) }
    // Kept so that map taps can be matched against what is drawn.
    val poisByLayer = remember { mutableStateOf<Map<MapLayerKind, List<MapPoiItem>>>(emptyMap()) }
    val portalPoisByLayer = remember { mutableStateOf<Map<PortalExploreLayer, List<PortalExplorePoi>>>(emptyMap()) }
    val selectedPortalPoi = remember { mutableStateOf<PortalExplorePoi?>(null) }
    val editingPortalPoi = remember { mutableStateOf<PortalExplorePoi?>(null) }
    val filterDrawerOpen = remember { mutableStateOf(false) }
    val showAddPinSheet = remember { mutableStateOf(false) }
    val placingPinDraft = remember { mutableStateOf<PendingMapPinDraft?>(null) }
    val movingPinPoi = remember { mutableStateOf<MapPoiItem?>(null) }
    val freshnessSheetOpen = remember { mutableStateOf(false) }
    val datasetFreshness = remember { mutableStateOf<List<DatasetFreshness>>(emptyList()) }
    val isRefreshingDatasets = remember { mutableStateOf(false) }
    val freshnessStatusNote = remember { mutableStateOf<String?>(null) }
    val weatherSheetOpen = remember { mutableStateOf(false) }
    // Routes parked because there was no signal: case A still needs the road route and its map,
    // case B only the map. Either one being non-null raises the No signal dialog.
    val pendingOfflineCaseARoute = remember { mutableStateOf<CalculatedRoute?>(null) }
    val pendingOfflineCaseBRoute = remember { mutableStateOf<CalculatedRoute?>(null) }
    val pendingCellularCorridorPlan = remember { mutableStateOf<CorridorPlan?>(null) }
    // Once dismissed, the corridor download pill stays hidden for the rest of this screen's life.
    val autoCorridorChipDismissed = remember { mutableStateOf(false) }

    // Gathers the screen's state into one call; it is rebuilt on each recomposition with the
    // current values.
    val reload: () -> Unit = {
        reloadPoisForVisibleRegion(
            isPureNavigation = isPureNavigation,
            scope = scope,
            mapRef = mapRef,
            styleReady = styleReady,
            poiReloadJob = poiReloadJob,
            poisByLayer = poisByLayer,
            portalPoisByLayer = portalPoisByLayer,
            selectedPortalPoi = selectedPortalPoi,
            context = context,
            garage = garage,
            coverageState = coverageState,
            uiState = uiState,
            enabledExploreLayers = enabledExploreLayers,
            mapPoiRepository = mapPoiRepository,
            coordinator = mapCoordinator,
        )
    }
    // The camera idle listener is attached once per map view, so it reads the latest reload
    // through this updated state rather than the lambda captured when the view was built.
    val latestReload by rememberUpdatedState(reload)

    // A new map view is made when dusk mode changes, so the base map takes the day or night style;
    // it opens where the old one looked, and the layers fill again once its style is ready.
    val mapView = remember(isDusk) {
        // Marks the layers as gone until the new style finishes, so effects do not write to a map
        // that lacks its layers.
        styleReady.value = false
        // Read before mapRef is replaced, so the new view opens where the old camera looked.
        val camera = mapRef.value?.cameraPosition
        MapView(context).apply {
            // Created with a null saved state, since the view is new here.
            onCreate(null)
            getMapAsync { map ->
                camera?.let { map.cameraPosition = it }
                // Rotation gestures are off in navigate mode.
                map.uiSettings.isRotateGesturesEnabled = !isPureNavigation
                // Layers are initialised in this order and the puck is raised above them last;
                // mapRef and styleReady are set only after every binder has its sources and
                // layers.
                map.setStyle(MapStyleAndPuckBinder.resolveStyleAsset(isDusk)) { style ->
                    MapStyleAndPuckBinder.registerBaseImagesAndPuckLayer(
                        context, style, garage.value.activeVehicle, isDrivingMode = isPureNavigation, isDuskMode = isDusk,
                    )
                    MapCoverageOverlayBinder.initializeCoverageLayers(style)
                    MapSatelliteLayerBinder.initializeSatelliteLayer(style)
                    MapWeatherOverlayBinder.initializeWeatherLayers(style)
                    MapWeatherOverlayBinder.initializeRouteWindLayer(style)
                    MapPoiLayersBinder.initializePoiLayers(style)
                    PortalExplorePoiBinder.initializePortalLayers(context, style)
                    MapRouteLayerBinder.initializeRouteLayer(style)
                    MapTracerLayerBinder.initializeTracerLayers(style)
                    MapStyleAndPuckBinder.ensurePuckLayerOnTop(style, isPureNavigation, "")
                    mapRef.value = map
                    styleReady.value = true
                }
                // Each time the camera stops moving, the visible region's POIs reload.
                map.addOnCameraIdleListener { latestReload() }
                map.addOnMapClickListener { point ->
                    val density = context.resources.displayMetrics.density
                    // The screen density is passed so the binder can size its tap area in pixels.
                    val poi = MapPoiLayersBinder.queryTappedPoi(map, point, poisByLayer.value, density)
                    // Ordinary POIs take precedence over explore POIs, and returning true consumes
                    // the click.
                    if (poi != null) {
                        mapCoordinator.selectPoi(poi)
                        return@addOnMapClickListener true
                    }
                    val portalPoi = PortalExplorePoiBinder.queryTappedPortalPoi(map, point, portalPoisByLayer.value, density)
                    // A tap on empty map clears the explore POI card; the click is consumed only
                    // if an explore POI was hit.
                    selectedPortalPoi.value = portalPoi
                    portalPoi != null
                }
            }
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    val cameraIdleJob = remember { mutableStateOf<Job?>(null) }
    val speedProbeJob = remember { mutableStateOf<Job?>(null) }
    // Also keyed on the map view, so the new view made after a dusk change gets its own observer,
    // and the old one's disposable runs.
    DisposableEffect(lifecycleOwner, mapView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The disposable is given the observer, the view and the three jobs.
        MapScreenLifecycleDisposable(lifecycleOwner, observer, mapView, poiReloadJob, cameraIdleJob, speedProbeJob)
    }
    // Back on a network, the queued community edits are uploaded; an upload reloads the POIs.
    val isOnline = remember { mutableStateOf(context.hasActiveInternet()) }
    // Bumped by the network callback; every bump above zero triggers a POI reload below.
    val pendingQueueFlushCounter = remember { mutableIntStateOf(0) }
    DisposableEffect(context) {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val callback = MapScreenNetworkCallback(scope, isOnline, context, pendingQueueFlushCounter)
        runCatching { manager?.registerDefaultNetworkCallback(callback) }
        MapScreenNetworkDisposable(manager, callback)
    }
    // In free drive the road ahead's speed limit is probed, and again once the rig has passed the
    // end of the 600 m hop that the last probe routed.
    val freeDriveLimitKmh = remember { mutableStateOf<Int?>(null) }
    val freeDriveRoadBearingDeg = remember { mutableStateOf<Double?>(null) }
    val lastSpeedProbeLat = remember { mutableStateOf<Double?>(null) }
    val lastSpeedProbeLon = remember { mutableStateOf<Double?>(null) }
    LaunchedEffect(gps.value.lastFix) {
        val fix = gps.value.lastFix ?: return@LaunchedEffect
        // Skipped when neither probe is supplied or a probe is still running, since && binds
        // tighter than ||. Fixes that arrive during a probe therefore start nothing.
        if (onFreeDriveRoadProbe == null && onFreeDriveSpeedProbe == null || speedProbeJob.value?.isActive == true) return@LaunchedEffect
        val lastLat = lastSpeedProbeLat.value
        val lastLon = lastSpeedProbeLon.value
        // A fix within 0.6 km of the last probe point probes nothing: 0.45 km keeps the old limit,
        // while 0.62 km probes again. The first fix always probes, because there is no last point
        // yet.
        if (lastLat != null && lastLon != null && MapPoiRepository.haversineKm(lastLat, lastLon, fix.latitude, fix.longitude) < 0.6) return@LaunchedEffect
        speedProbeJob.value = scope.launch {
            mapScreenSpeedProbe(
                onFreeDriveRoadProbe, fix.latitude, fix.longitude, fix.heading.takeIf { it.isFinite() }, navigationCoordinator,
                onFreeDriveSpeedProbe, freeDriveLimitKmh, lastSpeedProbeLat, lastSpeedProbeLon, freeDriveRoadBearingDeg,
            )
        }
    }
    // The screen stays on while guidance runs.
    val hostView = LocalView.current
    val guiding = navState?.isNavigating == true
    DisposableEffect(hostView, guiding) {
        // Keyed on guiding, so the flag follows guidance on and off; the disposable is given the
        // view.
        hostView.keepScreenOn = guiding
        MapScreenKeepScreenDisposable(hostView)
    }
    // Guidance reroutes only while the phone is online.
    DisposableEffect(navigationCoordinator) {
        // The coordinator calls this lambda whenever it checks, so it sees the network as it is at
        // that moment.
        navigationCoordinator?.setNetworkOnlineCheck { context.hasActiveInternet() }
        MapScreenNetworkCheckDisposable(navigationCoordinator)
    }
    LaunchedEffect(pendingQueueFlushCounter.intValue) {
        // Zero is the starting value, so no reload runs before the first flush.
        if (pendingQueueFlushCounter.intValue > 0) reload()
    }

    // Layers, explore layers and coverage carriers reload what the camera shows.
    LaunchedEffect(styleReady.value, uiState.value.enabledLayers, enabledExploreLayers.value, coverageState.value) {
        // Reloads only once the style is ready, because before that the layers do not exist.
        if (styleReady.value) reload()
    }
    LaunchedEffect(styleReady.value, gps.value.lastFix, garage.value.activeVehicle) {
        val fix = gps.value.lastFix ?: return@LaunchedEffect
        // The puck sync is passed mapRef even while it is null; the camera step below needs the
        // map itself.
        MapStyleAndPuckBinder.syncVehiclePuck(
            context, mapRef.value, fix, garage.value.activeVehicle, isDrivingMode = isPureNavigation, isDuskMode = isDusk,
        )
        val map = mapRef.value ?: return@LaunchedEffect
        // The helper returns a target only when the camera should move, based on follow mode,
        // whether the first centring has happened and the current zoom; a null leaves the camera
        // where it is.
        MapCameraFollowHelper.resolveAutoCenterTarget(
            fix.latitude, fix.longitude, uiState.value.followGps, hasCenteredOnFirstFix.value, map.cameraPosition.zoom,
        )?.let { target ->
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(target.lat, target.lon), target.zoom))
            hasCenteredOnFirstFix.value = true
        }
    }
    LaunchedEffect(styleReady.value, navState?.candidateRoutes, navState?.route, navState?.selectedRouteIndex) {
        val state = navState ?: return@LaunchedEffect
        // While previewing, all candidates are drawn with the selected one marked; during guidance
        // only the chosen route is drawn, at index 0.
        val routes = if (state.isPreviewingRoutes) state.candidateRoutes else listOfNotNull(state.route)
        MapRouteLayerBinder.syncRoutes(mapRef.value, routes, state.selectedRouteIndex.takeIf { state.isPreviewingRoutes } ?: 0)
    }
    LaunchedEffect(styleReady.value, tracerState) {
        tracerState?.let { MapTracerLayerBinder.syncTracerLayers(mapRef.value, it) }
    }
    LaunchedEffect(styleReady.value, uiState.value.satelliteViewEnabled) {
        MapSatelliteLayerBinder.syncSatelliteVisibility(mapRef.value, uiState.value.satelliteViewEnabled)
    }
    LaunchedEffect(styleReady.value, weather) {
        val state = weather ?: return@LaunchedEffect
        val map = mapRef.value ?: return@LaunchedEffect
        // Missing alert or wind data gives empty lists, and the wind legs count as live routing
        // only while guidance runs.
        val payload = WeatherOverlayGeoJsonBuilder.buildMainMapOverlays(
            alerts = state.alertsSnapshot?.alerts.orEmpty(),
            windLegs = state.routeAssessment?.windLegs.orEmpty(),
            isActivelyRouting = navState?.isNavigating == true,
        )
        MapWeatherOverlayBinder.applyGeoJsonPayload(map, payload, state.weatherOverlayEnabled)
    }
    // A voice focus moves the camera to its target, then is cleared.
    LaunchedEffect(styleReady.value, uiState.value.voiceFocus) {
        val focus = uiState.value.voiceFocus ?: return@LaunchedEffect
        val map = mapRef.value ?: return@LaunchedEffect
        // Following GPS is switched off first, or the next fix would pull the camera back.
        mapCoordinator.setFollowGps(false)
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(focus.targetLat, focus.targetLon), focus.zoom))
        // Cleared so the same focus does not move the camera again when the effect reruns.
        mapCoordinator.clearVoiceFocus()
    }
    LaunchedEffect(mapVoiceCommands) {
        // Collected for as long as the flow instance stays the same. The map is read for each
        // command, so zoom commands that arrive before the map loads do nothing.
        mapVoiceCommands?.collect { command ->
            val map = mapRef.value
            when (command) {
                is MapVoiceCommand.FocusCandidates ->
                    mapCoordinator.focusCandidates(command.items, command.bannerTitle, command.layer)
                is MapVoiceCommand.RecenterGps -> mapCoordinator.setFollowGps(true)
                is MapVoiceCommand.SetSatellite -> mapCoordinator.setSatelliteViewEnabled(command.enabled)
                is MapVoiceCommand.SetThemeDusk -> if (command.dusk != isDusk) onToggleDuskMode()
                is MapVoiceCommand.ZoomIn -> map?.moveCamera(CameraUpdateFactory.zoomTo(map.cameraPosition.zoom + command.steps))
                is MapVoiceCommand.ZoomOut -> map?.moveCamera(CameraUpdateFactory.zoomTo(map.cameraPosition.zoom - command.steps))
                is MapVoiceCommand.ToggleHud -> filterDrawerOpen.value = command.enabled ?: !filterDrawerOpen.value
            }
        }
    }
    // loaded when the map opens, so the pill warns of old data at once, and again when the sheet
    // opens or a refresh from it ends
    LaunchedEffect(freshnessSheetOpen.value, isRefreshingDatasets.value) {
        // Without a database the list stays empty, and the pill shows FRESH.
        if (appDatabase != null) {
            datasetFreshness.value = loadDisplayDatasetFreshness(AppDatabaseMetadataStore(appDatabase))
        }
    }

    val title = when (displayMode) {
        MapDisplayMode.EXPLORE_MAP -> "Map"
        MapDisplayMode.NAVIGATE -> "Navigator"
        MapDisplayMode.FREE_DRIVE -> "Free Drive"
    }
    Box(modifier = Modifier.fillMaxSize().background(colors.pageBg)) {
        key(mapView) { AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize()) }
        Column(modifier = Modifier.fillMaxWidth()) {
            ScreenTopBar(title = title, onBack = onBack)
            MapAlertBanners(
                clearanceAlert?.headline to onDismissAlert,
                stormWarning?.title to onDismissStormWarning,
                duskWarning?.bannerText to onDismissDuskWarning,
                stateBorderAlert?.headline to onDismissStateBorderAlert,
                activeSchoolZoneAlert?.headline to onDismissSchoolZoneAlert,
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FloatingFilterButton(
                    activeCount = uiState.value.enabledLayers.size,
                    expanded = filterDrawerOpen.value,
                    onClick = { filterDrawerOpen.value = !filterDrawerOpen.value },
                )
                // Shows the highest level in FreshnessLevel's ordering across all datasets, or
                // FRESH when none are loaded.
                MapDataFreshnessPill(level = datasetFreshness.value.maxOfOrNull { it.level } ?: FreshnessLevel.FRESH, onClick = { freshnessSheetOpen.value = true })
                weather?.let { WeatherDrivingHudPill(it, navState?.isNavigating == true, onClick = { weatherSheetOpen.value = true }) }
            }
            if (!isPureNavigation) {
                Row(modifier = Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AntennaChipButton("Offline maps", uiState.value.packsSheetOpen, { mapCoordinator.setPacksSheetOpen(true) })
                    AntennaChipButton("Add pin", showAddPinSheet.value, { showAddPinSheet.value = true })
                    AntennaChipButton("My location", uiState.value.followGps, {
                        // With no fix yet, this asks for location instead of turning on follow
                        // mode.
                        if (gps.value.lastFix == null) onRequestLocation() else mapCoordinator.setFollowGps(true)
                    })
                }
            }
            if (showOffRouteBanner && navState?.isOffRoute == true) {
                Text("Off route: recalculating", color = colors.onBrandOrange, modifier = Modifier.fillMaxWidth().background(colors.brandOrange).padding(8.dp))
            }
            // the route corridor's offline maps while they download, once ready, or failed
            val corridorPill = CorridorDownloadPillMapper.map(packs, autoCorridorChipDismissed.value)
            if (corridorPill != CorridorDownloadPillState.Hidden) {
                Row(
                    modifier = Modifier.fillMaxWidth().background(colors.cardBg).padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val text = when (corridorPill) {
                        is CorridorDownloadPillState.Downloading -> corridorPill.headlineText
                        is CorridorDownloadPillState.Completed -> corridorPill.label
                        is CorridorDownloadPillState.Error -> corridorPill.message
                        // Never reached inside this branch; it is there only so the when is
                        // exhaustive.
                        CorridorDownloadPillState.Hidden -> ""
                    }
                    Text(text, color = colors.textPrimary, modifier = Modifier.weight(1f))
                    // Retry is offered only when the error allows it.
                    if (corridorPill is CorridorDownloadPillState.Error && corridorPill.canRetry) {
                        AntennaChipButton("Retry", true, offlineMapManager::retryActiveCorridorDownload)
                    }
                    AntennaChipButton("Dismiss", false, { autoCorridorChipDismissed.value = true })
                }
            }
        }
        Column(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(colors.cardBg).padding(12.dp)) {
            val state = navState
            val selected = uiState.value.selectedPoi
            // the bundled zone's limit (a school zone's while it is active) before the road probe's
            val limitText = (activeAlert.speedLimitKmh ?: freeDriveLimitKmh.value)
                ?.let { "Speed limit $it km/h" + if (activeAlert.isSchoolZoneActive) " · school zone" else "" }
            // Evaluated when the pin is dropped, so it takes the camera centre at that moment;
            // with no map it falls back to the last fix.
            val center = { mapRef.value?.cameraPosition?.target ?: LatLng(gps.value.lastFix?.latitude ?: 0.0, gps.value.lastFix?.longitude ?: 0.0) }
            when {
                // The first matching branch wins: placing or moving a pin, route preview,
                // guidance, a selected POI, a selected explore POI, free-drive recording, the
                // navigate search, and otherwise the count of places in view.
                placingPinDraft.value != null || movingPinPoi.value != null -> {
                    Text("Move the map so the centre is on the spot", color = colors.textPrimary)
                    AntennaChipButton("Drop pin here", true, {
                        val draft = placingPinDraft.value
                        val moving = movingPinPoi.value
                        scope.launch {
                            // A new pin is placed first if both a draft and a pin to move are set.
                            if (draft != null) {
                                createPinFromDraftAtCenter(draft, mapPoiRepository, center(), mapCoordinator, reload, uiState, placingPinDraft)
                            } else if (moving != null) {
                                relocateTargetPoi(mapPoiRepository, moving, center(), mapCoordinator, reload, movingPinPoi)
                            }
                        }
                    })
                }
                state != null && state.isPreviewingRoutes -> {
                    state.candidateRoutes.forEachIndexed { index, route ->
                        AntennaChipButton(
                            "${route.label} · ${"%.0f".format(route.totalDistanceKm)} km · ${route.estimatedDurationMinutes} min",
                            index == state.selectedRouteIndex,
                            { navigationCoordinator?.selectCandidateRoute(index) },
                        )
                    }
                    AntennaChipButton("Start navigation", true, {
                        // Does nothing if the selected index is out of range or there is no
                        // coordinator.
                        val route = state.candidateRoutes.getOrNull(state.selectedRouteIndex) ?: return@AntennaChipButton
                        val coordinator = navigationCoordinator ?: return@AntennaChipButton
                        scope.launch {
                            // This call is the only one given the parked-route states, so only it
                            // can raise the No signal dialog.
                            proceedToStartNavigation(
                                context, route, onClearPendingSignalJob, offlineMapManager, coordinator,
                                offlineMapManager.rawCompletedRegions(), pendingOfflineCaseARoute, pendingOfflineCaseBRoute,
                                gps, route.label, autoCorridorChipDismissed, pendingCellularCorridorPlan,
                            )
                        }
                    })
                }
                state != null && state.isNavigating -> {
                    // Null once the step index runs past the steps, and then the status banner
                    // shows instead.
                    val step = state.route?.steps?.getOrNull(state.activeStepIndex)
                    Text(step?.let { "${NavPolylineUtils.formatTurnDistance(state.distanceToNextTurnMeters)} · ${it.instruction}" } ?: state.statusBanner.orEmpty(), color = colors.textPrimary)
                    Text("${"%.1f".format(state.remainingDistanceKm)} km · ${state.remainingMinutes} min left", color = colors.textSecondary)
                    limitText?.let { Text(it, color = colors.textSecondary) }
                    // fuel along this route for the rig's range on the tank level the driver last set
                    val fuelAdvice = remember { mutableStateOf<CorridorFuelAdvice?>(null) }
                    LaunchedEffect(state.route?.id, fuelRepository) {
                        val route = state.route ?: return@LaunchedEffect
                        val repo = fuelRepository ?: return@LaunchedEffect
                        // The range comes from the active rig's profile and the fuel fraction last
                        // set in the touring settings.
                        val range = FuelRangeAdvisor.calculateRange(garage.value.activeVehicle?.rigProfile, touringSettings.currentFuelFraction)
                        fuelAdvice.value = withContext(Dispatchers.IO) { mapScreenCorridorFuel(route, repo, discountRuleRepository, range) }
                    }
                    fuelAdvice.value?.let { advice ->
                        val text = advice.splashAndDash?.formatRecommendation()
                            ?: advice.cheapestLiveStation?.let { "Cheapest fuel on the way: ${it.ranked.station.name}, ${"%.0f".format(it.alongRouteKm)} km along." }
                        text?.let { Text(it, color = colors.textSecondary) }
                    }
                    // past the stop-driving time, a camp ahead along the way is suggested
                    val overnight = remember(state.route?.id, touringSettings) {
                        state.route?.let { OvernightStopPlanner.evaluateRouteCutoff(it, System.currentTimeMillis(), touringSettings) }
                    }
                    val overnightCamps = remember(state.route?.id) { mutableStateOf<List<CampStopPlace>>(emptyList()) }
                    // Each new route starts in the loading state.
                    val overnightCampsLoading = remember(state.route?.id) { mutableStateOf(true) }
                    if (overnight?.shouldPrompt == true) {
                        Text(overnight.promptMessage, color = colors.textPrimary)
                        // Camps are looked up only when the planner prompts and also gives a
                        // projected stop point.
                        LaunchedEffect(state.route?.id, campsStopsRepository) {
                            val repo = campsStopsRepository ?: return@LaunchedEffect
                            val lat = overnight.projectedStopLat ?: return@LaunchedEffect
                            val lon = overnight.projectedStopLon ?: return@LaunchedEffect
                            loadMapNavigationOvernightCamps(repo, lat, lon, touringSettings, garage, overnightCamps, overnightCampsLoading)
                        }
                        // Up to three camps are named.
                        overnightCamps.value.take(3).forEach { Text("Camp: ${it.name}", color = colors.textSecondary) }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        AntennaChipButton("Stop", false, { navigationCoordinator?.stopNavigation() })
                        onOpenSmartBowserPrompt?.let { AntennaChipButton("Log fill-up", false, it) }
                        AntennaChipButton("Fuel log", false, onOpenFuelLogbook)
                    }
                }
                selected != null -> {
                    Text(selected.title, color = colors.textPrimary)
                    Text(listOf(selected.subtitle, selected.town).filter { it.isNotBlank() }.joinToString(" · "), color = colors.textSecondary)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        val rig = garage.value.activeVehicle?.rigProfile
                        val fix = gps.value.lastFix
                        if (onFreeDriveOpenWaypoint != null && rig != null && fix != null) {
                            AntennaChipButton("Navigate here", true, {
                                onFreeDriveOpenWaypoint(
                                    fix.latitude, fix.longitude,
                                    NavWaypoint(id = selected.id, name = selected.title, subtitle = selected.subtitle, latitude = selected.latitude, longitude = selected.longitude),
                                    rig,
                                )
                            })
                        }
                        // Only pins whose ids start with these prefixes can be moved.
                        if (selected.id.startsWith("user-") || selected.id.startsWith("haz-")) {
                            AntennaChipButton("Move pin", false, { movingPinPoi.value = selected })
                        }
                        AntennaChipButton("Close", false, { mapCoordinator.selectPoi(null) })
                    }
                }
                selectedPortalPoi.value != null -> {
                    // Non-null here, because the branch condition checked it.
                    val portalPoi = selectedPortalPoi.value!!
                    val rig = garage.value.activeVehicle?.rigProfile
                    val fix = gps.value.lastFix
                    PortalPoiCard(
                        portalPoi, selectedPortalPoi, editingPortalPoi, freshnessStatusNote, reload,
                        if (onFreeDriveOpenWaypoint != null && rig != null && fix != null) {
                            {
                                val waypoint = NavWaypoint(id = portalPoi.id, name = portalPoi.name, subtitle = portalPoi.town, latitude = portalPoi.latitude, longitude = portalPoi.longitude)
                                onFreeDriveOpenWaypoint(fix.latitude, fix.longitude, waypoint, rig)
                            }
                        } else null,
                    )
                }
                // Shown only when the map is presenting a free drive and a stop action was given.
                freeDriveMapPresentation && onStopFreeDriveFromMap != null -> {
                    Text("Recording free drive · ${"%.1f".format(freeDriveState.distanceKm)} km", color = colors.textPrimary)
                    limitText?.let { Text(it, color = colors.textSecondary) }
                    AntennaChipButton("Stop and save", true, onStopFreeDriveFromMap)
                }
                isPureNavigation -> MapRouteSearchPanel(gps.value.lastFix) { place ->
                    val fix = gps.value.lastFix
                    // Without a fix the place is not routed: location is requested and the choice
                    // is dropped.
                    if (fix == null) {
                        onRequestLocation()
                    } else {
                        // A blank place id falls back to the route label as the waypoint id.
                        val waypoint = NavWaypoint(place.id.ifBlank { place.routeLabel }, place.routeLabel, place.subtitle, place.latitude, place.longitude)
                        navigationCoordinator?.previewRouteTo(fix.latitude, fix.longitude, waypoint, garage.value.activeVehicle?.rigProfile)
                    }
                }
                else -> Text("${uiState.value.visiblePoiCount} places in view", color = colors.textSecondary)
            }
            if (showVoicePushToTalkFab && onVoicePushToTalk != null) {
                AntennaChipButton(if (isVoiceListening) "Listening…" else "Talk to Hitch", isVoiceListening, onVoicePushToTalk)
            }
        }
        // The drawer is always composed, and the visible flag controls whether it shows.
        SlideOutMapFilterDrawer(
            visible = filterDrawerOpen.value,
            enabledLayers = uiState.value.enabledLayers,
            satelliteViewEnabled = uiState.value.satelliteViewEnabled,
            onToggleLayer = mapCoordinator::toggleLayer,
            onToggleSatelliteView = { mapCoordinator.setSatelliteViewEnabled(!uiState.value.satelliteViewEnabled) },
            onDismiss = { filterDrawerOpen.value = false },
            enabledExploreLayers = enabledExploreLayers.value,
            exploreCountsInView = portalPoisByLayer.value.mapValues { it.value.size },
            onToggleExploreLayer = PortalExplorePoiStore::toggleLayer,
            weatherOverlayEnabled = weather?.weatherOverlayEnabled ?: true,
            onToggleWeatherOverlay = { weatherRiskCoordinator?.setWeatherOverlayEnabled(it) },
        )
        if (uiState.value.packsSheetOpen) {
            OfflineMapPacksSheet(
                snapshot = packs,
                onCheckFreshness = { scope.launch { freshnessStatusNote.value = offlineMapManager.checkFreshnessSummary(gps.value.lastFix?.latitude, gps.value.lastFix?.longitude) } },
                onToggleWifiOnly = offlineMapManager::setWifiOnly,
                onDownloadOrResume = { offlineMapManager.startOrResumeDownload(it.region) },
                onPause = offlineMapManager::pauseDownload,
                onUpdateRegion = offlineMapManager::updateExistingRegion,
                onDeleteRegion = { offlineMapManager.deleteRegion(it, gps.value.lastFix?.latitude, gps.value.lastFix?.longitude) },
                onClose = { mapCoordinator.setPacksSheetOpen(false) },
            )
        }
        if (freshnessSheetOpen.value) {
            DataFreshnessSheet(
                datasets = datasetFreshness.value,
                isRefreshing = isRefreshingDatasets.value,
                statusNote = freshnessStatusNote.value,
                onRefreshNow = {
                    scope.launch {
                        refreshAllDatasets(
                            onRefreshAllDatasets?.let { refresh -> { lat: Double?, lon: Double? -> refresh(lat ?: 0.0, lon ?: 0.0) } },
                            offlineMapManager, isRefreshingDatasets, freshnessStatusNote, gps,
                        )
                    }
                },
                onClose = { freshnessSheetOpen.value = false },
            )
        }
        if (weatherSheetOpen.value) {
            weather?.let { state ->
                DrivingWeatherBriefingSheet(
                    state = state,
                    onRefresh = { weatherRiskCoordinator?.refreshNow() },
                    onOpenStormTracker = onOpenStormRadar,
                    onDismiss = { weatherSheetOpen.value = false },
                )
            }
        }
        if (showAddPinSheet.value) {
            AddMapPinDialog(
                onPlace = { draft ->
                    showAddPinSheet.value = false
                    placingPinDraft.value = draft
                },
                onDismiss = { showAddPinSheet.value = false },
            )
        }
        // A route parked without signal starts now on what the phone holds, and the queue finishes
        // the road route (case A) or the map (case B) once signal returns.
        (pendingOfflineCaseARoute.value ?: pendingOfflineCaseBRoute.value)?.let { parked ->
            val mode = if (pendingOfflineCaseARoute.value != null) PendingSignalMode.CASE_A_ROUTE_AND_MAP else PendingSignalMode.CASE_B_MAP_ONLY
            // Both parked routes are cleared together, whether the user starts or declines.
            val close = { pendingOfflineCaseARoute.value = null; pendingOfflineCaseBRoute.value = null }
            AlertDialog(
                onDismissRequest = close,
                title = { Text("No signal") },
                text = {
                    Text(
                        if (mode == PendingSignalMode.CASE_A_ROUTE_AND_MAP) "Start on a straight-line guide now; the road route and its map follow when signal returns."
                        else "Start now; the map for this route downloads when signal returns.",
                    )
                },
                confirmButton = {
                    TextButton(onClick = {
                        navigationCoordinator?.confirmSelectedRoute()
                        onArmPendingSignalJob(
                            PendingSignalJob(mode, parked.id, parked.label, parked.waypoints.last(), parked.waypoints, createdAtMs = System.currentTimeMillis()),
                        )
                        close()
                    }) { Text("Start now") }
                },
                dismissButton = { TextButton(onClick = close) { Text("Not now") } },
            )
        }
    }
}

/** The safety banners that are up, each with its dismiss action. */
@Composable
private fun MapAlertBanners(vararg alerts: Pair<String?, () -> Unit>) {
    val colors = HitchNavTheme.colors
    // Alerts with null text are skipped, so each banner shows only while its source is set.
    alerts.forEach { (text, onDismiss) ->
        if (text != null) {
            Row(
                modifier = Modifier.fillMaxWidth().background(colors.warnBg).padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text, color = colors.warnText, modifier = Modifier.weight(1f))
                TextButton(onClick = onDismiss) { Text("Dismiss", color = colors.warnText) }
            }
        }
    }
}

/** Chooses the kind and title of a new pin; it is then placed at the map centre. */
@Composable
private fun AddMapPinDialog(onPlace: (PendingMapPinDraft) -> Unit, onDismiss: () -> Unit) {
    // Starts as a camp pin with an empty title and notes.
    val kind = remember { mutableStateOf(NewPinKind.CAMP) }
    val title = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add a pin") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    NewPinKind.entries.forEach { entry ->
                        AntennaChipButton(entry.name.replace('_', ' ').lowercase().replaceFirstChar { it.uppercase() }, kind.value == entry, { kind.value = entry })
                    }
                }
                OutlinedTextField(value = title.value, onValueChange = { title.value = it }, label = { Text("Pin title") })
                OutlinedTextField(value = notes.value, onValueChange = { notes.value = it }, label = { Text("Pin notes") })
            }
        },
        confirmButton = {
            TextButton(onClick = { onPlace(PendingMapPinDraft(kind = kind.value, title = title.value, notes = notes.value)) }) {
                Text("Place on map")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * Loads the POIs (and the explore POIs and coverage) inside what the camera shows and hands them
 * to the layer binders; the pure navigation view shows no POIs. A newer reload cancels the last.
 */
internal fun reloadPoisForVisibleRegion(
    isPureNavigation: Boolean,
    scope: CoroutineScope,
    mapRef: MutableState<MapLibreMap?>,
    styleReady: MutableState<Boolean>,
    poiReloadJob: MutableState<Job?>,
    poisByLayer: MutableState<Map<MapLayerKind, List<MapPoiItem>>>,
    portalPoisByLayer: MutableState<Map<PortalExploreLayer, List<PortalExplorePoi>>>,
    selectedPortalPoi: MutableState<PortalExplorePoi?>,
    context: Context,
    garage: State<GarageState>,
    coverageState: State<CoverageOverlayPrefsState>,
    uiState: State<MapUiState>,
    enabledExploreLayers: State<Set<PortalExploreLayer>>,
    mapPoiRepository: MapPoiRepository,
    coordinator: MapVoiceCommandCoordinator,
) {
    // Does nothing until the map exists and its style has loaded.
    val map = mapRef.value ?: return
    if (!styleReady.value) return
    poiReloadJob.value?.cancel()
    poiReloadJob.value = scope.launch {
        // The visible region is read inside the launched job, when it starts.
        val box = map.projection.visibleRegion.latLngBounds
        val bounds = MapBounds(box.latitudeSouth, box.longitudeWest, box.latitudeNorth, box.longitudeEast)
        val state = uiState.value
        // Navigate mode queries no layers, so its POI layers are emptied.
        val layers = if (isPureNavigation) emptySet() else state.enabledLayers
        val fuelType = garage.value.activeVehicle?.rigProfile?.fuelType
        // When the active rig has a fuel type, the repository is asked to prefer it.
        val pois = if (fuelType != null) {
            mapPoiRepository.queryLayersInBounds(layers, bounds, preferredFuelType = fuelType)
        } else {
            mapPoiRepository.queryLayersInBounds(layers, bounds)
        }
        poisByLayer.value = pois
        MapPoiLayersBinder.syncPoiLayers(
            context, map, pois, layers, state.voiceFocus?.highlightedIds.orEmpty(), map.cameraPosition.zoom,
        )
        // The total across all layers feeds the "places in view" line.
        coordinator.updateVisiblePoiCount(pois.values.sumOf { it.size })
        val exploreLayers = if (isPureNavigation) emptySet() else enabledExploreLayers.value
        val portal = PortalExplorePoiStore.queryLayersInBounds(context, exploreLayers, bounds)
        portalPoisByLayer.value = portal
        // Clears the explore card when its POI is no longer in any loaded layer, e.g. after
        // panning away or turning its layer off.
        if (selectedPortalPoi.value != null && portal.values.none { selectedPortalPoi.value in it }) selectedPortalPoi.value = null
        PortalExplorePoiBinder.syncPortalLayers(context, map, portal, exploreLayers)
        val coverage = coverageState.value
        // Coverage is built for the same bounds from the chosen carriers and the external antenna
        // flag.
        val geoJson = MapCoverageOverlayBinder.buildOverlayGeoJsonMap(coverage.activeOverlayCarriers, coverage.hasExternalAntenna, bounds)
        MapCoverageOverlayBinder.applyCoverageGeoJson(map, coverage.activeOverlayCarriers, geoJson)
    }
}

/** Whether the active network offers internet, as the shell's status pill reads it. */
internal fun Context.hasActiveInternet(): Boolean = isOnlineNow(this)
