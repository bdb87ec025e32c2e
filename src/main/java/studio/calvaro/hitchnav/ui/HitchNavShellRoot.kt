/*
 * The shell's root, written from its pieces: it keeps the current route and its back stack (moved
 * by navigateToDestination and navigateBack), gathers the app's state into ShellUiSnapshot, hands
 * ShellCallbacks to ScreenRouter, and answers the system back button. While online it polls the
 * data upkeep (AutoDataSyncManager over the sync helpers). Under the screen sit the voice console's
 * reply strip and, on the cockpit, its push-to-talk deck (waking until the console has prepared its
 * brain); HitchNavShellCockpitLayer draws the overlay sheets whose flags are set over it.
 * Destinations and quick actions that the host hands in, and a fuel stop that the detector reports,
 * are carried out here. Each new fix runs the road-safety checks (speed limit and school zone, then
 * the look-ahead for an advisory speed and a school zone ahead, clearance, dusk, state border,
 * storm warnings) into ShellActiveAlerts; a new alert is spoken once, as is the co-driver's
 * advisory from its scan of the road ahead. A navigation job armed to wait for signal is polled on
 * each fix by PendingSignalNavQueue, and guidance that starts is handed the spoken pre-drive
 * briefing.
 */
package studio.calvaro.hitchnav.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import java.io.File
import androidx.core.content.ContextCompat
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import studio.calvaro.hitchnav.core.data.AppDatabaseMetadataStore
import studio.calvaro.hitchnav.core.data.AppUpdater
import studio.calvaro.hitchnav.core.data.AutoDataSyncManager
import studio.calvaro.hitchnav.core.data.FreshnessManager
import studio.calvaro.hitchnav.core.data.MasterPoiSyncClient
import studio.calvaro.hitchnav.core.data.SyncNationwidePricesBlock
import studio.calvaro.hitchnav.core.data.syncNationwideDirectory
import studio.calvaro.hitchnav.core.data.BetaReportQueueRepository
import studio.calvaro.hitchnav.core.data.FuelStationRecord
import studio.calvaro.hitchnav.core.data.FuelRangeAdvisor
import studio.calvaro.hitchnav.core.data.RigProfileStorage
import studio.calvaro.hitchnav.core.data.TouringPreferences
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.core.brain.BrainSnapshotUpdater
import studio.calvaro.hitchnav.core.brain.BrainUpdateResult
import studio.calvaro.hitchnav.core.brain.HitchBrainDatabase
import studio.calvaro.hitchnav.core.dialogue.CockpitCommandDispatcher
import studio.calvaro.hitchnav.core.guardian.ActiveSpeedLimitState
import studio.calvaro.hitchnav.core.guardian.GentleOverspeedChimer
import studio.calvaro.hitchnav.core.voice.SpeechPriority
import studio.calvaro.hitchnav.core.guardian.RoadSafetyPreferences
import studio.calvaro.hitchnav.core.voice.HitchVoiceConsoleController
import studio.calvaro.hitchnav.core.voice.HitchWarmupResolver
import studio.calvaro.hitchnav.core.voice.VoiceConsolePhase
import studio.calvaro.hitchnav.tools.quickactions.QuickActionRoute
import studio.calvaro.hitchnav.ui.components.HitchToastHost
import studio.calvaro.hitchnav.ui.components.HitchToastMessage
import studio.calvaro.hitchnav.tools.fuel.saveFillUp
import studio.calvaro.hitchnav.tools.guardian.IceCardActivity
import studio.calvaro.hitchnav.tools.guardian.dialNumber
import studio.calvaro.hitchnav.tools.nav.PendingSignalNavQueue
import studio.calvaro.hitchnav.tools.nav.PhoneCarrierResolver
import studio.calvaro.hitchnav.tools.coverage.MobileCoverageEngine
import studio.calvaro.hitchnav.tools.coverage.CoverageTruthStore
import studio.calvaro.hitchnav.core.data.OfflineMapStorage
import studio.calvaro.hitchnav.core.data.RouteOfflineCoverageStatus
import studio.calvaro.hitchnav.tools.trip.PlannedTripStop
import studio.calvaro.hitchnav.tools.trip.TripBriefingBuilder
import studio.calvaro.hitchnav.tools.trip.buildCoverageLegSummaries
import studio.calvaro.hitchnav.ui.theme.HitchThemeMode

/**
 * The host owns routeId, pendingDestination, pendingQuickAction and detectedFuelStop and may write
 * them at any time. The shell acts on each request and then clears it. pendingDestination and
 * pendingQuickAction are always set back to null once handled. detectedFuelStop is cleared only
 * when the bowser prompt actually opens for it.
 */
@Composable
internal fun HitchNavShell(
    dependencies: ShellDependencies,
    roadSafetyPreferences: RoadSafetyPreferences,
    touringPreferences: TouringPreferences,
    themeMode: HitchThemeMode,
    onChangeThemeMode: (HitchThemeMode) -> Unit,
    routeId: MutableState<String>,
    voiceConsole: HitchVoiceConsoleController,
    pendingDestination: MutableState<CockpitDestination?>,
    pendingQuickAction: MutableState<QuickActionRoute?>,
    dispatcher: CockpitCommandDispatcher,
    betaReportQueue: BetaReportQueueRepository,
    appUpdater: AppUpdater,
    detectedFuelStop: MutableStateFlow<FuelStationRecord?>,
) {
    val context = LocalContext.current
    // A list of route ids handed by reference to navigate, back and the location-permission
    // handlers, which all push and pop it. remember keeps it only while this composable stays in
    // composition, so leaving the shell drops the history.
    val backStack = remember { mutableStateListOf<String>() }
    // Shared with navigate, back, the free-drive toggle and the location-permission result, which
    // all switch the free-drive map view on or off.
    val isFreeDriveMapView = remember { mutableStateOf(false) }
    val showGuardianSheet = remember { mutableStateOf(false) }
    val showCampMateSheet = remember { mutableStateOf(false) }
    val showCampMatePledgeDialog = remember { mutableStateOf(false) }
    val showUhfSheet = remember { mutableStateOf(false) }
    val showUhfQuickEnableDialog = remember { mutableStateOf(false) }
    val showBushTelegraphEnableDialog = remember { mutableStateOf(false) }
    // Handed to both the location-permission result and the free-drive toggle, so the two paths
    // read and set the same record of whether the prompt was shown.
    val permissionPromptShown = remember { mutableStateOf(false) }
    // Shared by the push-to-talk path, the mic-status tap and the mic-permission result, so all
    // three see one pending flag.
    val micPermissionPending = remember { mutableStateOf(false) }
    // Holds only one message at a time: a new toast replaces the one shown, and null hides the
    // host at the bottom of the layout.
    val toast = remember { mutableStateOf<HitchToastMessage?>(null) }
    // Reading voice.value during composition subscribes the shell, so each console phase change
    // rebuilds the snapshot's listening flag and the reply strip.
    val voice = voiceConsole.state.collectAsState()
    val brainReady = voiceConsole.brainReady.collectAsState()
    val rigSwitcherOpen = remember { mutableStateOf(false) }
    val rigPromptDismissed = remember { mutableStateOf(false) }
    val garageStartInAddWizard = remember { mutableStateOf(false) }
    // the spot a camp's "Aim antenna" hands the antenna director, kept until the director is left
    val antennaSpot = remember { mutableStateOf<Triple<String, Double, Double>?>(null) }
    // Starts true each time the shell enters composition and is changed only through
    // onToggleAutoFuelStopPrompt. It is kept in memory only, not in the preferences.
    val autoFuelStopPrompt = remember { mutableStateOf(true) }
    // Set together with bowserPromptStation by the fuel-stop effect below. Logging a price closes
    // the prompt but leaves the station value in place.
    val bowserPromptOpen = remember { mutableStateOf(false) }
    val bowserPromptStation = remember { mutableStateOf<FuelStationRecord?>(null) }
    val betaReportOpen = remember { mutableStateOf(false) }
    val stepByStepHelpOpen = remember { mutableStateOf(false) }
    val updateState = appUpdater.state.collectAsState()
    val fuelStop = detectedFuelStop.collectAsState()
    val scope = rememberCoroutineScope()
    // Replaced as a whole through copy, never mutated in place. The fix collector and the four
    // dismiss callbacks both write it, and the last write wins.
    val alerts = remember { mutableStateOf(ShellActiveAlerts()) }
    // A plain map, not Compose state, so writes never recompose. The fix collector's speak lambda
    // and the guardian's SpokenAlertCollector both pass it, so they share one record of what was
    // spoken, keyed by the scope string.
    val spokenAlertTimestamps = remember { HashMap<String, Long>() }
    // Built once with the first composition's context and coordinator. The fix collector polls it
    // and the arm and clear callbacks drive it.
    val pendingSignalQueue = remember {
        PendingSignalNavQueue(context, dependencies.navigationCoordinator, dependencies.offlineMapManager, dependencies.speechQueue)
    }
    // fix.lastFix is null until the first GPS fix arrives. The quick-mark action and the guardian
    // callbacks pass that null on rather than a position.
    val gps = dependencies.locationRepository.telemetry.collectAsState()
    val communityState = dependencies.communityManager.state.collectAsState()
    val guardianState = dependencies.tripGuardianManager.state.collectAsState()
    val garageState = dependencies.garageRepository.state.collectAsState()
    // the garage's active rig, else the one saved before the garage had any
    val activeRig = { garageState.value.activeVehicle?.rigProfile ?: RigProfileStorage.load(context) }
    val wakeWordState = dependencies.wakeWordManager.state.collectAsState()
    val freeDriveState = dependencies.freeDriveTripRepository.state.collectAsState()
    val roadSafety = roadSafetyPreferences.settings.collectAsState()
    val touring = touringPreferences.settings.collectAsState()
    val coveragePrefs = dependencies.coverageOverlayStore.state.collectAsState()
    // remember with no keys builds this once. The remembered state holders it is given are read
    // live through their values, so it does not go stale when they change.
    val navigate = remember {
        ShellNavigateToDestination(
            dependencies.tripGuardianManager, gps, showGuardianSheet, communityState, showCampMateSheet,
            showCampMatePledgeDialog, showUhfSheet, showUhfQuickEnableDialog, backStack, isFreeDriveMapView,
            dependencies.freeDriveTripRepository, routeId, showBushTelegraphEnableDialog,
        )
    }
    // Built once like navigate and sharing the same backStack, free-drive flag and routeId, so a
    // push by one is seen by the other.
    val back = remember { ShellNavigateBack(backStack, isFreeDriveMapView, dependencies.freeDriveTripRepository, routeId) }
    // The notification result is ignored. This launcher is handed to the location result and the
    // free-drive toggle, so those paths can ask for notifications after location.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // The result passed last is the map of each requested permission to whether it was granted.
    val locationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        onLocationPermissionResult(
            dependencies.locationRepository, dependencies.navigationCoordinator, dependencies.freeDriveTripRepository, backStack,
            permissionPromptShown, context, notificationLauncher, isFreeDriveMapView, routeId, it,
        )
    }
    // Receives a single Boolean for RECORD_AUDIO and passes it with the pending flag to the mic
    // handler.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        onMicPermissionResult(dependencies.wakeWordManager, voiceConsole, micPermissionPending, it)
    }
    // With permission already held it starts location at once. Otherwise it asks for fine and
    // coarse location, and the answer arrives through locationLauncher's handler.
    val requestLocation = {
        if (dependencies.locationRepository.hasLocationPermission()) {
            dependencies.locationRepository.startIfPermitted()
        } else {
            locationLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }
    // Worked out again on every recomposition from routeId. An id that names no destination falls
    // back to HOME.
    val destination = CockpitDestination.fromRouteId(routeId.value) ?: CockpitDestination.HOME
    // Keyed on the destination, so any move away from the antenna director clears the spot.
    // onOpenAntennaForSpot sets the spot before it navigates, so the effect runs with
    // ANTENNA_DIRECTOR and keeps the spot.
    LaunchedEffect(destination) { if (destination != CockpitDestination.ANTENNA_DIRECTOR) antennaSpot.value = null }
    // Disabled on HOME, so there the system back button goes to the platform instead of to back().
    BackHandler(enabled = destination != CockpitDestination.HOME) { back() }
    val fix = gps.value
    // Supplies the online flag that keys the sync loop and the clock text shown in the telemetry.
    val clock = rememberNetworkAndClock(context)
    // The data upkeep while online: the sync helpers feed the manager, polled each tick with the
    // last fix ((0, 0) when there is none, which skips the hazards and weather) and the rig's fuel.
    val autoDataSync = remember {
        // The cast requires the application class to be HitchNavApp. The fuel repository is taken
        // from the app, not from dependencies.
        val app = context.applicationContext as HitchNavApp
        // One store for every dataset: the sync helpers and FreshnessManager read and write their
        // timestamps through it.
        val metaStore = AppDatabaseMetadataStore(dependencies.appDatabase)
        // Each sync lambda reads System.currentTimeMillis when the manager calls it, not when it
        // is built. A remembered manager therefore still stamps the real sync time.
        AutoDataSyncManager(
            syncFuelDirectory = { syncNationwideDirectory(metaStore, System.currentTimeMillis(), app.fuelRepository) },
            syncFuelPrices = { SyncNationwidePricesBlock(metaStore, System.currentTimeMillis(), app.fuelRepository)() },
            syncHazards = { lat, lng -> hazardsOk(dependencies.appDatabase, lat, lng) },
            syncWeather = { lat, lng -> windSnap(lat, lng) != null },
            syncMasterAndOverrides = { syncedMaster(context, dependencies.appDatabase, metaStore) },
            flushErrorReports = { MasterPoiSyncClient.flushPendingErrorReports(dependencies.appDatabase) },
            flushBetaReports = betaReportQueue::flushPendingReports,
            loadTimestamp = { FreshnessManager.loadDatasetTimestamp(metaStore, it) },
            recordTimestamp = { dataset, ms -> FreshnessManager.recordDatasetUpdated(metaStore, dataset, ms) },
        )
    }
    // The effect restarts whenever isOnline flips. Going offline cancels the running loop at its
    // delay, and the new run finds the condition false and ends at once. Coming online runs the
    // first tick with no wait.
    LaunchedEffect(clock.isOnline) {
        while (clock.isOnline) {
            // Reads the repository's flow directly, not the composition's fix captured at launch,
            // so each tick gets the latest position.
            val last = dependencies.locationRepository.telemetry.value.lastFix
            // Taken fresh each tick, so a rig switch changes the fuel type whose prices are
            // synced.
            val rig = activeRig()
            syncRigFuelIfDue(autoDataSync, last?.latitude ?: 0.0, last?.longitude ?: 0.0, rig.activeFuelType)
            // Called on every tick. The brain check itself keeps to Wi-Fi and to at most once a
            // day.
            installNewerBrainIfDue(context)
            delay(AutoDataSyncManager.PERIODIC_POLL_TICK_MS)
        }
    }
    // Rebuilt on each recomposition from the collected states. hasMicPermission is checked here,
    // not observed, so a grant shows only when something else recomposes. The first-run rig prompt
    // shows while the garage has no vehicles and the in-memory dismiss flag is unset.
    val snapshot = ShellUiSnapshot(
        destination = destination,
        telemetry = CockpitTelemetryState(
            gpsSatellites = fix.satellitesUsed,
            gpsStatus = fix.status,
            localTimeText = clock.localTimeText,
            isOnline = clock.isOnline,
            activeRigLabel = garageState.value.activeVehicle?.nickname ?: "NO RIG",
            hasActiveRig = garageState.value.activeVehicle != null,
            guardianEnabled = guardianState.value.isGuardianOn,
            guardianStatus = guardianState.value.status,
            hasUhfRadio = communityState.value.hasUhfRadio,
            isOnAirUhf = communityState.value.isOnAirUhf,
            wakeWordStatus = wakeWordState.value.status,
            hasMicPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED,
            isRecordingTrip = freeDriveState.value.isRecording,
            recordedTripDistanceKm = freeDriveState.value.distanceKm,
        ),
        garageState = garageState.value,
        guardianState = guardianState.value,
        communityState = communityState.value,
        wakeWordState = wakeWordState.value,
        freeDriveState = freeDriveState.value,
        isFreeDriveMapView = isFreeDriveMapView.value,
        roadSafetySettings = roadSafety.value,
        touringSettings = touring.value,
        themeMode = themeMode,
        isVoiceListening = voice.value.phase == VoiceConsolePhase.LISTENING,
        updateState = updateState.value,
        showFirstRunRigPrompt = garageState.value.vehicles.isEmpty() && !rigPromptDismissed.value,
        garageStartInAddWizard = garageStartInAddWizard.value,
        antennaTargetName = antennaSpot.value?.first,
        antennaTargetLat = antennaSpot.value?.second,
        antennaTargetLon = antennaSpot.value?.third,
        autoFuelStopPromptEnabled = autoFuelStopPrompt.value,
    )
    // Rebuilt each recomposition, so the lambdas close over the current holders.
    // onRefreshAllDatasets forces every dataset and joins four sentences. For example, three
    // master patches, hazards true and fuel false give "Places updated. Road hazards updated. Fuel
    // prices could not be updated." followed by the offline map freshness summary.
    val callbacks = ShellCallbacks(
        onStopFreeDriveFromMap = { stopFreeDriveIfActive(dependencies.freeDriveTripRepository, isFreeDriveMapView); back() },
        onStartRigSetup = { garageStartInAddWizard.value = true; navigate(CockpitDestination.GARAGE) },
        onDismissRigPrompt = { rigPromptDismissed.value = true },
        onClearGarageWizardFlag = { garageStartInAddWizard.value = false },
        onToggleAutoFuelStopPrompt = { autoFuelStopPrompt.value = it },
        onToggleOverspeedChime = roadSafetyPreferences::setOverspeedChimeEnabled,
        onTogglePassiveClearance = roadSafetyPreferences::setPassiveClearanceEnabled,
        onToggleStormWarnings = roadSafetyPreferences::setStormWarningsEnabled,
        onToggleDuskWarning = roadSafetyPreferences::setDuskWarningEnabled,
        onToggleMobileSignalAlerts = roadSafetyPreferences::setMobileSignalAlertsEnabled,
        onToggleShareAnonymousCoverage = roadSafetyPreferences::setShareAnonymousCoverageEnabled,
        onToggleAvoidUnsealed = roadSafetyPreferences::setAvoidUnsealedRoads,
        onToggleAvoidTolls = roadSafetyPreferences::setAvoidTollRoads,
        onToggleAvoidFerries = roadSafetyPreferences::setAvoidFerries,
        onToggleOvernightPrompt = touringPreferences::setOvernightCampPromptEnabled,
        onAdjustStopDrivingByMinutes = touringPreferences::adjustStopDrivingByMinutes,
        onSelectFuelFraction = { touringPreferences.setCurrentFuelFraction(it) },
        onSelectRouteBriefingMode = touringPreferences::setRouteBriefingMode,
        onToggleCampFeeFree = { on -> touringPreferences.updateCampFees { it.copy(allowFree = on) } },
        onToggleCampFeeDonation = { on -> touringPreferences.updateCampFees { it.copy(allowDonation = on) } },
        onToggleCampFeePaid = { on -> touringPreferences.updateCampFees { it.copy(allowPaid = on) } },
        onToggleCampFeeUnverified = { on -> touringPreferences.updateCampFees { it.copy(includeUnverifiedFee = on) } },
        onRecordFillUpCalibration = { litres, fullTank -> touringPreferences.recordFillUp(litres, fullTank, activeRig()) },
        onDismissClearanceAlert = { alerts.value = alerts.value.copy(passiveClearanceAlert = null) },
        onDismissStormWarning = { alerts.value = alerts.value.copy(stormWarning = null) },
        onDismissDuskAlert = { alerts.value = alerts.value.copy(duskAlert = null) },
        onDismissStateBorder = { alerts.value = alerts.value.copy(stateBorderAlert = null) },
        onOpenAntennaForSpot = { title, lat, lng ->
            antennaSpot.value = Triple(title, lat, lng)
            navigate(CockpitDestination.ANTENNA_DIRECTOR)
        },
        onRefreshAllDatasets = { lat, lon ->
            // a manual refresh forces every dataset through the data upkeep, then the offline map packs
            val rig = activeRig()
            val synced = autoDataSync.syncIfDue(isOnlineNow(context), lat, lon, rig.activeFuelType, forceAll = true)
            listOf(
                if (synced.masterPatchesApplied > 0) "Places updated." else "No place updates.",
                if (synced.hazardsUpdated) "Road hazards updated." else "Road hazards could not be updated.",
                if (synced.fuelUpdated) "Fuel prices updated." else "Fuel prices could not be updated.",
                dependencies.offlineMapManager.checkFreshnessSummary(lat, lon),
            ).joinToString(" ")
        },
        onToggleFreeDriveTrip = {
            toggleFreeDriveSafely(
                dependencies.freeDriveTripRepository, backStack, dependencies.locationRepository, locationLauncher,
                dependencies.navigationCoordinator, routeId, isFreeDriveMapView, permissionPromptShown, context, notificationLauncher,
            )
        },
        onRequestNotifications = { requestNotificationsIfNeeded(context, notificationLauncher) },
        onChangeThemeMode = onChangeThemeMode,
        onOpenRigSwitcher = { rigSwitcherOpen.value = true },
        onOpenGuardianSheet = { showGuardianSheet.value = true },
        onOpenUhfCard = { navigate(CockpitDestination.UHF_CAMP_YARN) },
        onOpenCampMate = { navigate(CockpitDestination.CAMP_MATE) },
        onTapWakeWordPill = { dependencies.wakeWordManager.toggleQuickMute() },
        onOpenIceCard = { context.startActivity(Intent(context, IceCardActivity::class.java)) },
        onDialEmergency = { ctx, number, _, _ -> dialNumber(ctx, number) },
        onNavigate = navigate,
        onBack = back,
        onRequestLocation = requestLocation,
        onArmPendingSignalJob = pendingSignalQueue::arm,
        onClearPendingSignalJob = pendingSignalQueue::clear,
        onOpenSmartBowserPrompt = { bowserPromptOpen.value = true },
        onOpenBetaIssueReport = { betaReportOpen.value = true },
        onOpenStepByStepHelp = { stepByStepHelpOpen.value = true },
        onUpdateNow = appUpdater::startDownloadAndInstall,
        onDismissUpdateBanner = appUpdater::dismissBanner,
        onCheckForUpdates = appUpdater::checkManually,
        onPushToTalk = { pushToTalk(context, voiceConsole, micLauncher, micPermissionPending) },
        onMicStatusTap = {
            onTapNavMicStatus(context, micLauncher, voiceConsole, dependencies.wakeWordManager, micPermissionPending, voice, wakeWordState)
        },
    )
    // Starts the brain's preparation once per entry into composition. brainReady later flips, and
    // the talk deck's warmup state follows it.
    LaunchedEffect(Unit) { prepareVoiceBrain(voiceConsole) }
    // Keyed on the requested destination. Clearing it re-keys the effect to null, and that run
    // does nothing.
    LaunchedEffect(pendingDestination.value) {
        pendingDestination.value?.let { navigate(it); pendingDestination.value = null }
    }
    // Runs for the life of the composition and is never restarted. Each frame reads settings,
    // navigation state and the rig through value or activeRig, so a toggle takes effect on the
    // next fix. distinctUntilChanged skips a frame equal to the last one.
    LaunchedEffect(Unit) {
        val app = context.applicationContext as HitchNavApp
        // The last argument is the once-only key. Clearance, dusk, border and storm each use one
        // fixed key per kind. School zones and co-driver advisories are keyed by their own ids.
        val speak = { message: String, priority: SpeechPriority, scope: String ->
            enqueueAlertOnce(spokenAlertTimestamps, dependencies.speechQueue, message, priority, scope)
        }
        // Local to this collector. Each upcoming zone's id is added after it is spoken, and the
        // set is handed back to the look-ahead. It grows for as long as the collector runs and is
        // never cleared.
        val schoolZonesAnnounced = mutableSetOf<String>()
        dependencies.locationRepository.telemetry.mapNotNull { it.lastFix }.distinctUntilChanged().collect { frame ->
            val settings = roadSafetyPreferences.settings.value
            val nav = dependencies.navigationCoordinator.state.value
            // Gives the chime flag, the held limit, the road name and any school zone the rig is
            // in now. All of these feed the alert state at the end of the frame.
            val speed = immediateSpeedEval(
                app.speedZoneSource, frame, app.speedLimitMatcher, settings, nav.isNavigating, freeDriveState,
            )
            // Played straight away, outside the speech queue and its once-only keys.
            if (speed.chime) GentleOverspeedChimer.playGentleChime()
            // The look-ahead reads the limit the immediate check has just held.
            val ahead = speedLookahead(
                app.speedZoneSource, frame, nav.route?.coordinates.orEmpty(), nav.activeSegmentIndex, app.speedLimitMatcher,
                nav.isNavigating || freeDriveState.value.isRecording, schoolZonesAnnounced,
            )
            // Spoken URGENT and keyed by the zone's id, then recorded so later frames pass the
            // zone as already announced.
            ahead.upcomingSchoolZone?.let { speak(it.spokenMessage, SpeechPriority.URGENT, it.id); schoolZonesAnnounced += it.id }
            reportFuelStop(app.fuelStationStopDetector, frame)
            // the storm and wind risk follows the camp or the drive
            dependencies.weatherRiskCoordinator?.updateDrivingContext(
                frame.latitude, frame.longitude, frame.heading, frame.speedKmh, nav.route?.takeIf { nav.isNavigating }, activeRig(),
            )
            // Trip Guardian offers a check-in before a long dead zone on the route being driven
            nav.routeCoverage?.takeIf { nav.isNavigating }?.let { dependencies.tripGuardianManager.evaluateRouteBlackspotLookahead(it.longestBlackspotKm) }
            // the fuel gauge burns down with the kilometres driven
            touringPreferences.onGpsFixForFuelBurn(frame.latitude, frame.longitude, frame.timestamp, frame.speedKmh, activeRig())
            (PhoneCarrierResolver.detectFromContext(context).carrier ?: coveragePrefs.value.selectedSimCarriers.firstOrNull())
                ?.let { reportDriveLocation(app.mobileSignalMonitor, frame, settings, it, coveragePrefs) }
            // Polled with this frame's position and the current rig, so an armed job can start as
            // soon as a fix finds signal.
            pendingSignalQueue.pollConnectivityAndExecuteIfReady(frame.latitude, frame.longitude, activeRig())
            // With the setting off this is null. Because the alert state below keeps the old value
            // when the new one is null, a clearance alert already shown stays until it is
            // dismissed.
            val clearance = if (settings.passiveClearanceEnabled) passiveAlert(app.passiveHazardMonitor, frame, garageState) else null
            val dusk = if (settings.duskWarningEnabled) duskWarning(app.duskWarningMonitor, frame) else null
            val border = stateBorderCrossing(app.stateBorderMonitor, frame)
            // Polled on every frame whatever the setting. The setting goes in as the last
            // argument, together with the online state checked now.
            val storm = app.stormWarningMonitor.pollIfDue(frame.latitude, frame.longitude, isOnlineNow(context), true, settings.stormWarningsEnabled)
            // Priorities by kind: storm is CRITICAL, clearance URGENT, dusk and border ADVISORY.
            clearance?.let { speak(it.spokenMessage, SpeechPriority.URGENT, "clearance") }
            dusk?.let { speak(it.spokenMessage, SpeechPriority.ADVISORY, "dusk") }
            border?.let { speak(it.spokenMessage, SpeechPriority.ADVISORY, "border") }
            storm?.let { speak(it.spokenMessage, SpeechPriority.CRITICAL, "storm") }
            // Returns null when the engine declines a scan. The distance to the next turn is
            // passed only while navigating. A critical advisory is spoken URGENT, any other
            // ADVISORY, keyed by its hazard id.
            coDriverScan(
                app.coDriverEngine, app.coDriverAdvisor, app.fuelRepository, frame, activeRig(),
                nav.distanceToNextTurnMeters.takeIf { nav.isNavigating },
            )?.let { speak(it.spokenText, if (it.isCritical) SpeechPriority.URGENT else SpeechPriority.ADVISORY, it.hazardId) }
            // With no known limit the rig is never overspeed. For example, a limit of 100 at 104
            // km/h sets isOverspeed, and at exactly 100 km/h it does not.
            val limit = speed.limit
            // The speed limit and school zone are replaced on every frame. Clearance, storm, dusk
            // and border keep their last value when this frame found none. A zone the rig is in
            // wins over the one ahead, and isDatasetBundled is always true here.
            alerts.value = alerts.value.copy(
                speedLimitState = ActiveSpeedLimitState(
                    speedLimitKmh = limit, currentSpeedKmh = frame.speedKmh, isOverspeed = limit != null && frame.speedKmh > limit,
                    isDatasetBundled = true, roadName = speed.road, advisorySpeedKmh = ahead.ahead.advisorySpeedKmh,
                    isSchoolZoneActive = speed.currentSchoolZone != null,
                ),
                passiveClearanceAlert = clearance ?: alerts.value.passiveClearanceAlert,
                stormWarning = storm ?: alerts.value.stormWarning,
                duskAlert = dusk ?: alerts.value.duskAlert,
                stateBorderAlert = border ?: alerts.value.stateBorderAlert,
                schoolZoneAlert = speed.currentSchoolZone ?: ahead.upcomingSchoolZone,
            )
        }
    }
    // The signal monitor listens while its alerts are on or coverage is shared; it speaks only
    // with the alerts on.
    LaunchedEffect(roadSafety.value.mobileSignalAlertsEnabled, roadSafety.value.shareAnonymousCoverageEnabled) {
        // The effect is keyed on just these two flags, so other road-safety changes do not reach
        // the monitor.
        val settings = roadSafety.value
        (context.applicationContext as HitchNavApp).mobileSignalMonitor
            .setMonitoringActive(settings.mobileSignalAlertsEnabled || settings.shareAnonymousCoverageEnabled, settings.mobileSignalAlertsEnabled)
    }
    LaunchedEffect(Unit) {
        // Guardian events go through the same spoken-alert map as the fix collector, so both
        // sources share one once-only record.
        dependencies.tripGuardianManager.spokenEvents.collect(SpokenAlertCollector(spokenAlertTimestamps, dependencies.speechQueue))
    }
    // the burn not yet written is kept when the cockpit closes
    DisposableEffect(Unit) { onDispose { touringPreferences.flushPendingFuelBurn() } }
    // The route's coverage check reads the coverage stores, the phone's network and the coverage
    // settings' SIMs, overlays and antenna.
    LaunchedEffect(coveragePrefs.value) {
        // The whole block runs again whenever the coverage settings change, and it replaces every
        // function and carrier field on the coordinator.
        val prefs = coveragePrefs.value
        dependencies.navigationCoordinator.apply {
            // Passed as a function, so the coverage engine is loaded only when the coordinator
            // calls for it.
            ensureCoverageLoadedFn = { MobileCoverageEngine.ensureLoaded(context) }
            syncTruthRegionFn = { minLat, maxLat, minLon, maxLon, carrier, ext ->
                CoverageTruthStore.syncRegionTelemetry(context, minLat, maxLat, minLon, maxLon, carrier, ext)
            }
            lookupTruthCellFn = { carrier, ext, lat, lon -> CoverageTruthStore.lookupCell(context, carrier, ext, lat, lon) }
            // Reads the offline map manager's regions when called, not when set, so packs
            // downloaded later count. Only FULLY_COVERED counts as covered.
            isRouteCoveredOfflineFn = { coords ->
                OfflineMapStorage.checkRouteOfflineCoverage(coords, dependencies.offlineMapManager.snapshot.value.regions).status ==
                    RouteOfflineCoverageStatus.FULLY_COVERED
            }
            // The phone's carrier is detected only when this effect runs, so it refreshes only
            // when the coverage settings change.
            detectedPhoneCarrier = PhoneCarrierResolver.detectFromContext(context)
            configuredSimCarriers = prefs.selectedSimCarriers
            fallbackOverlayCarriers = prefs.activeOverlayCarriers
            hasExternalAntennaFlag = prefs.hasExternalAntenna
        }
    }
    // The spoken pre-drive briefing in the route-briefing setting's depth, with the route's road
    // closures and splash-and-dash tip; guidance asks for it as it starts.
    DisposableEffect(Unit) {
        // Reads the touring settings and the rig when guidance calls it, not when it is set. Each
        // briefing builds its stops from the route's waypoints and a fresh coverage engine state
        // for the leg summaries.
        dependencies.navigationCoordinator.preDriveBriefingFn = { route, title, coverage ->
            val settings = touringPreferences.settings.value
            val rig = activeRig()
            val stops = route.waypoints.map { PlannedTripStop(it.id, it.name, it.subtitle, it.latitude, it.longitude) }
            val legs = buildCoverageLegSummaries(stops, rig, mutableStateOf(MobileCoverageEngine.ensureLoaded(context)), coveragePrefs)
            TripBriefingBuilder.buildPreDriveBriefing(
                title, stops, legs, rig, routeCoverage = coverage, briefingMode = settings.routeBriefingMode,
                roadClosures = loadRouteClosureTitles(route, dependencies.appDatabase),
                splashAndDashTip = buildFuelStopAdvice(
                    route, FuelRangeAdvisor.calculateRange(rig, settings.currentFuelFraction),
                    dependencies.fuelRepository, dependencies.discountRuleRepository,
                ),
            )
        }
        // Clears the hook when the shell leaves, so starting guidance afterwards finds no briefing
        // function.
        onDispose { dependencies.navigationCoordinator.preDriveBriefingFn = null }
    }
    // Keyed only on the detected stop. A stop that arrives with the prompt off stays uncleared in
    // the flow, and this effect runs again only when a different value arrives.
    LaunchedEffect(fuelStop.value) {
        // Fills the prompt's station before opening it, then clears the flow so the same stop does
        // not open the prompt twice.
        fuelStop.value?.takeIf { autoFuelStopPrompt.value }?.let { bowserPromptStation.value = it; bowserPromptOpen.value = true; detectedFuelStop.value = null }
    }
    LaunchedEffect(pendingQuickAction.value) {
        // A null action returns before the clearing below, so the rerun that clearing causes ends
        // here.
        when (pendingQuickAction.value ?: return@LaunchedEffect) {
            QuickActionRoute.HOSPITAL -> navigate(CockpitDestination.EMERGENCY_MEDICAL)
            QuickActionRoute.CHECK_IN -> navigate(CockpitDestination.TRIP_GUARDIAN)
            QuickActionRoute.LOG_FUEL -> navigate(CockpitDestination.FUEL_LOGBOOK)
            // Goes through the callback so the quick action shares the same permission and
            // back-stack handling as the on-screen toggle.
            QuickActionRoute.TOGGLE_TRIP -> callbacks.onToggleFreeDriveTrip()
            // Uses the fix from the composition that launched this effect. With no fix yet it
            // shows the not-marked message. Otherwise the repository's returned text becomes the
            // toast.
            QuickActionRoute.MARK_SPOT -> toast.value = HitchToastMessage(
                text = fix.lastFix?.let { dependencies.freeDriveTripRepository.saveQuickMarkedSpot(it.latitude, it.longitude) }
                    ?: "No GPS fix yet: the spot was not marked.",
            )
            // onPushToTalk is nullable in ShellCallbacks, and this shell always sets it.
            QuickActionRoute.TALK_TO_HITCH -> callbacks.onPushToTalk?.invoke()
        }
        // Every action that arrives is cleared after one run, whether or not it did anything.
        pendingQuickAction.value = null
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Each overlay flag is passed as its holder, so the layer can open and close sheets
        // itself. The content ignores the layer's three parameters.
        HitchNavShellCockpitLayer(
            destination, dependencies.garageRepository, garageState, routeId, dependencies.tripGuardianManager, guardianState,
            dispatcher, fix.lastFix, dependencies.communityManager, communityState, dependencies.discountRuleRepository,
            betaReportQueue, snapshot.telemetry, updateState.value, appUpdater, rigSwitcherOpen, showGuardianSheet,
            bowserPromptOpen, bowserPromptStation, betaReportOpen, showUhfSheet, showCampMateSheet, showCampMatePledgeDialog,
            showUhfQuickEnableDialog, showBushTelegraphEnableDialog, stepByStepHelpOpen,
            pushAndNavigate = { id -> CockpitDestination.fromRouteId(id)?.let(navigate) },
            navigateToDestination = navigate,
            onGuardianEnabledChange = { toast.value = HitchToastMessage(text = dependencies.tripGuardianManager.setTripGuardianEnabled(it)) },
            onGuardianModeSelected = { mode, note ->
                toast.value = HitchToastMessage(text = dependencies.tripGuardianManager.recordManualCheckIn(mode, note, fix.lastFix))
            },
            onGuardianCheckIn = { dependencies.tripGuardianManager.recordManualCheckIn(fix = fix.lastFix) },
            // the layer takes these three but hands none of them on
            searchHomeBase = { _, _ -> emptyList() },
            resolveHomeBase = { null },
            locateHomeBase = { null },
            onGuardianEmergencyCall = { dialNumber(context, "000") },
            onBowserPriceLogged = { fuelType, litres, pricePerLitre, costCents, _, station, notes ->
                bowserPromptOpen.value = false
                scope.launch {
                    // Runs in the composition's scope, so it is cancelled if the shell leaves
                    // first. Blank station and notes are saved as null, and the receipt field is
                    // null.
                    saveFillUp(dependencies.fuelCoordinator, fuelType, litres, costCents, pricePerLitre, null, station.ifBlank { null }, notes.ifBlank { null }, garageState)
                }
            },
            // the report's dictation holds the mic, as the voice console's own capture does
            onBetaReportSubmitted = dependencies.wakeWordManager::setStage2Capturing,
            onBetaReportDismiss = { betaReportOpen.value = false },
            onPledgeAccepted = {
                dependencies.communityManager.acceptPledgeAndEnableCampMateHelper()
                showCampMatePledgeDialog.value = false
                // opened at once: the screen's copy of the settings has not caught up with the pledge
                showCampMateSheet.value = true
            },
        ) { _, _, _ ->
            Column(Modifier.fillMaxSize()) {
                // Takes all the height left after the reply strip and the talk deck below it.
                Box(Modifier.weight(1f)) { ScreenRouter(dependencies, snapshot, alerts.value, callbacks) }
                // Opening a tool from the strip navigates first and then dismisses the banner.
                HitchResponseStrip(voice.value, onOpenTool = { navigate(it); voiceConsole.dismissBanner() }, onDismiss = voiceConsole::dismissBanner)
                // The deck shows only on HOME. Its warmup follows brainReady, which
                // prepareVoiceBrain sets once the console is ready.
                if (destination == CockpitDestination.HOME) TalkToHitchDeck(voice.value, onPushToTalk = callbacks.onPushToTalk!!, warmup = HitchWarmupResolver.resolve(brainReady.value))
            }
        }
        // Placed after the layer in the box, so the toast draws above the screens and sheets.
        HitchToastHost(toast.value, onDismiss = { toast.value = null }, modifier = Modifier.align(Alignment.TopCenter))
    }
}

/**
 * Asks the brain snapshot channel, on Wi-Fi and at most once a day, for a newer brain, which the
 * updater installs for the next start. The check time and the installed revision go in the brain
 * database's own record, which its start-up compares with the bundled revision.
 */
private suspend fun installNewerBrainIfDue(context: Context) {
    // Despite the doc above, the revision and check time are kept in this private preferences
    // file. With no stored revision the bundled one counts as installed, and a check time of 0
    // means no check has been recorded.
    val brainMeta = context.getSharedPreferences("hitch_brain_meta", Context.MODE_PRIVATE)
    // The updater is bound to the brain file under the app's files directory, which an update
    // replaces for the next start.
    val result = BrainSnapshotUpdater(File(context.filesDir, "brain/hitch_brain.db")).checkAndUpdateIfDue(
        currentInstalledRev = brainMeta.getInt("installed_brain_rev", HitchBrainDatabase.BUNDLED_BRAIN_REV),
        lastCheckedAtMs = brainMeta.getLong("snapshot_checked_at_ms", 0L),
        isOnWifi = OfflineMapStorage.checkNetworkState(context).second,
    )
    // Skipped and Failed leave the check time untouched, so the next poll tick asks again.
    if (result is BrainUpdateResult.Skipped || result is BrainUpdateResult.Failed) return
    // Any other result stamps the check time, which starts the next daily wait.
    val edit = brainMeta.edit().putLong("snapshot_checked_at_ms", System.currentTimeMillis())
    // Only an actual update moves the installed revision. Other results keep the old one.
    if (result is BrainUpdateResult.Updated) edit.putInt("installed_brain_rev", result.installedRev)
    // apply writes in the background, so a process death straight after may lose this record.
    edit.apply()
}
