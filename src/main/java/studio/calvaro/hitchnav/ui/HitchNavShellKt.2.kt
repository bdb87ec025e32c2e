/*
 * Turns the shell's current cockpit destination into one full-screen composable, wiring it to the
 * shared repositories and coordinators in ShellDependencies, the state in ShellUiSnapshot, the
 * alerts in ShellActiveAlerts and the user actions in ShellCallbacks. Screens wired here move
 * elsewhere only through callbacks.onNavigate or callbacks.onBack, and the next snapshot's
 * destination picks the branch that is drawn. MAP and NAVIGATOR share a single MapScreen whose
 * display mode, taken from the destination and the free-drive view flag, decides which callbacks
 * and state it gets and which are nulled. Every route-starting path here follows the same order:
 * save any free-drive recording, ask the navigation coordinator for a preview, then navigate to
 * NAVIGATOR.
 */
package studio.calvaro.hitchnav.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import studio.calvaro.hitchnav.core.data.MapLayerKind
import studio.calvaro.hitchnav.core.data.MapPoiItem
import studio.calvaro.hitchnav.core.data.MobileCarrier
import studio.calvaro.hitchnav.core.data.RigModeTarget
import studio.calvaro.hitchnav.core.location.FreeDriveRecordingState
import studio.calvaro.hitchnav.core.voice.SpeechPriority
import studio.calvaro.hitchnav.tools.antenna.AntennaDirectorScreen
import studio.calvaro.hitchnav.tools.antenna.SpiritLevelScreen
import studio.calvaro.hitchnav.tools.camps.CampsStopsScreen
import studio.calvaro.hitchnav.tools.community.BushTelegraphScreen
import studio.calvaro.hitchnav.tools.community.SystemMessageStore
import studio.calvaro.hitchnav.tools.coverage.CoverageScreen
import studio.calvaro.hitchnav.tools.fuel.FuelScreen
import studio.calvaro.hitchnav.tools.garage.GarageScreen
import studio.calvaro.hitchnav.tools.garage.RigPillAction
import studio.calvaro.hitchnav.tools.garage.RigPillLabelResolver
import studio.calvaro.hitchnav.tools.guardian.EmergencyMedicalScreen
import studio.calvaro.hitchnav.tools.map.MapDisplayMode
import studio.calvaro.hitchnav.tools.map.MapScreen
import studio.calvaro.hitchnav.tools.nav.NavWaypoint
import studio.calvaro.hitchnav.tools.roadside.RoadsideAssistanceScreen
import studio.calvaro.hitchnav.tools.tracer.TracerScreen
import studio.calvaro.hitchnav.tools.trip.SavedTripsScreen
import studio.calvaro.hitchnav.tools.trip.TripPlannerScreen
import studio.calvaro.hitchnav.tools.voicetest.VoiceTestBenchScreen
import studio.calvaro.hitchnav.tools.voicetest.WhatHitchLearnedScreen
import studio.calvaro.hitchnav.tools.weather.StormRadarMapScreen
import studio.calvaro.hitchnav.tools.weather.StormTrackerScreen
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.ui.theme.HitchThemeMode

// Builds the screen for the current cockpit destination.
@Composable
internal fun ScreenRouter(
    dependencies: ShellDependencies,
    snapshot: ShellUiSnapshot,
    alerts: ShellActiveAlerts,
    callbacks: ShellCallbacks,
) {
    // The Context is read here, in composable scope, because a CompositionLocal cannot be read
    // inside the plain onDialEmergency lambda further down; that lambda captures this value and
    // hands it to callbacks.onDialEmergency.
    val context = LocalContext.current
    // Exactly one branch runs per composition. Changing snapshot.destination leaves the old screen
    // and its remembered state and composes the new one. Destinations with no branch fall through
    // to the else case at the end.
    when (snapshot.destination) {
        CockpitDestination.HOME -> {
            // The resolver reads the garage state and returns both the label spec for the rig pill
            // and the action a tap should run. onRigPillAction below switches on spec.action, so
            // the label and the tap behaviour always come from the same resolution.
            val spec = RigPillLabelResolver.resolve(snapshot.garageState)
            // isDusk is read once per composition and captured by onToggleThemeMode. A theme
            // change recomposes this branch, which rebuilds the lambda with the new value. So a
            // tap always asks for the opposite mode: DUSK when the theme is currently sunlit,
            // SUNLIT when it is dusk.
            val isDusk = HitchNavTheme.colors.isDuskMode
            HomeCockpitScreen(
                telemetry = snapshot.telemetry,
                rigPill = spec,
                guardianState = snapshot.guardianState,
                communityState = snapshot.communityState,
                freeDriveState = snapshot.freeDriveState,
                showFirstRunRigPrompt = snapshot.showFirstRunRigPrompt,
                onStartRigSetup = callbacks.onStartRigSetup,
                onDismissRigPrompt = callbacks.onDismissRigPrompt,
                onToggleTheme = {
                    callbacks.onChangeThemeMode(
                        if (isDusk) HitchThemeMode.SUNLIT else HitchThemeMode.DUSK,
                    )
                },
                onTapRigPill = {
                    when (spec.action) {
                        // The target is the opposite of the active vehicle's current mode. If
                        // isUnhitchedSolo is true, the target is HITCHED_TOWING. If it is false,
                        // or there is no active vehicle or rig profile so the null comparison
                        // fails, the target is UNHITCHED_SOLO.
                        RigPillAction.TOGGLE_TOW_SOLO -> {
                            dependencies.garageRepository.setRigMode(
                                if (snapshot.garageState.activeVehicle?.rigProfile?.isUnhitchedSolo == true) {
                                    // Reached only when the active rig profile reports
                                    // isUnhitchedSolo == true.
                                    RigModeTarget.HITCHED_TOWING
                                } else {
                                    // Also reached when activeVehicle or rigProfile is null,
                                    // because null == true is false.
                                    RigModeTarget.UNHITCHED_SOLO
                                },
                            )
                        }
                        // Both actions open the same rig switcher, so the mode picker has no
                        // separate screen here.
                        RigPillAction.OPEN_RIG_SWITCHER, RigPillAction.OPEN_MODE_PICKER ->
                            callbacks.onOpenRigSwitcher()
                        // The pill falls back to the Garage destination for this action, which
                        // also covers setting up a rig from scratch.
                        RigPillAction.OPEN_GARAGE ->
                            callbacks.onNavigate(CockpitDestination.GARAGE)
                    }
                },
                onTapGuardianPill = {
                    if (snapshot.guardianState.isGuardianOn) {
                        // Guardian already on: a tap opens the guardian sheet over Home instead of
                        // leaving the screen.
                        callbacks.onOpenGuardianSheet()
                    } else {
                        // Guardian off: the user is sent to the emergency medical screen rather
                        // than having Guardian switched on directly.
                        callbacks.onNavigate(CockpitDestination.EMERGENCY_MEDICAL)
                    }
                },
                onOpen = callbacks.onNavigate,
                onTapGps = callbacks.onRequestLocation,
                onTapUhfPill = callbacks.onOpenUhfCard,
                onTapWakeWordPill = callbacks.onTapWakeWordPill,
                onToggleFreeDriveTrip = callbacks.onToggleFreeDriveTrip,
                updateState = snapshot.updateState,
                unreadSystemMessageCount = SystemMessageStore.unreadCount
                    .collectAsState()
                    .value,
                onUpdateNow = callbacks.onUpdateNow,
                onDismissUpdateBanner = callbacks.onDismissUpdateBanner,
                onOpenBetaIssueReport = callbacks.onOpenBetaIssueReport,
            )
        }
        // Both destinations draw the same MapScreen. The trailing comma before the arrow just ends
        // the condition list.
        CockpitDestination.MAP,
        CockpitDestination.NAVIGATOR,
        -> {
            // Read for the same reason as on Home: onToggleDuskMode captures it and asks for the
            // opposite theme mode.
            val isDusk = HitchNavTheme.colors.isDuskMode
            // navState is collected only while one of these two destinations is shown. Its
            // isNavigating, isPreviewingRoutes and isCalculating flags decide whether the
            // push-to-talk button appears.
            val navState by dependencies.navigationCoordinator.state.collectAsState()
            // Order matters. NAVIGATOR always gives NAVIGATE, even when isFreeDriveMapView is set,
            // and the free-drive flag is checked only for MAP. For example, MAP with
            // isFreeDriveMapView true gives FREE_DRIVE, and MAP with it false gives EXPLORE_MAP.
            val mapDisplayMode = when {
                // The destination check comes first, so the navigator is never shown in a
                // free-drive or explore layout.
                snapshot.destination == CockpitDestination.NAVIGATOR ->
                    MapDisplayMode.NAVIGATE
                // Only MAP reaches this test, and the snapshot flag chooses the free-drive layout.
                snapshot.isFreeDriveMapView ->
                    MapDisplayMode.FREE_DRIVE
                else ->
                    MapDisplayMode.EXPLORE_MAP
            }
            // A new display mode builds a fresh map screen.
            key(mapDisplayMode) {
                // Every mode-dependent argument below is derived from mapDisplayMode. Because the
                // key rebuilds MapScreen when the mode changes, its remembered state never mixes
                // the callbacks or nulls of two modes.
                MapScreen(
                    locationRepository = dependencies.locationRepository,
                    weatherRiskCoordinator = dependencies.weatherRiskCoordinator,
                    onOpenStormRadar = {
                        callbacks.onNavigate(CockpitDestination.STORM_TRACKER)
                    },
                    garageRepository = dependencies.garageRepository,
                    mapPoiRepository = dependencies.mapPoiRepository,
                    offlineMapManager = dependencies.offlineMapManager,
                    mapCoordinator = dependencies.mapCoordinator,
                    mapVoiceCommands = dependencies.mapVoiceCommands,
                    appDatabase = dependencies.appDatabase,
                    onRefreshAllDatasets = callbacks.onRefreshAllDatasets,
                    coverageOverlayStore = dependencies.coverageOverlayStore,
                    navigationCoordinator =
                        if (mapDisplayMode == MapDisplayMode.NAVIGATE) {
                            // Only NAVIGATE hands the navigation coordinator to the map. In
                            // explore and free-drive modes the map gets null, so route state is
                            // reached only through the callbacks below.
                            dependencies.navigationCoordinator
                        } else {
                            // Explore and free-drive maps receive null here.
                            null
                        },
                    onFreeDriveOpenWaypoint =
                        if (mapDisplayMode == MapDisplayMode.EXPLORE_MAP) {
                            { lat, lon, waypoint, rigProfile ->
                                if (dependencies.freeDriveTripRepository.state.value.isRecording) {
                                    // Before a route preview starts, any running free-drive
                                    // recording is stopped and saved. The same check appears on
                                    // every route-starting path in this file.
                                    dependencies.freeDriveTripRepository.stopAndSaveRecording()
                                }
                                // The coordinates, waypoint and rig profile all come from
                                // MapScreen's callback arguments, unlike the Tracer and camps
                                // paths, which use the last GPS fix and the active vehicle.
                                dependencies.navigationCoordinator.previewRouteTo(
                                    lat,
                                    lon,
                                    waypoint,
                                    rigProfile,
                                )
                                // Moving to NAVIGATOR switches mapDisplayMode to NAVIGATE, and the
                                // key above then builds a fresh MapScreen that receives the
                                // coordinator holding this preview.
                                callbacks.onNavigate(CockpitDestination.NAVIGATOR)
                            }
                        } else {
                            // No waypoint-to-route callback is passed outside explore mode.
                            null
                        },
                    onFreeDriveSpeedProbe =
                        if (mapDisplayMode == MapDisplayMode.FREE_DRIVE) {
                            { lat, lon, heading ->
                                dependencies.navigationCoordinator.probeFreeDriveSpeedLimitKmh(
                                    lat,
                                    lon,
                                    heading,
                                )
                            }
                        } else {
                            // Only free-drive mode may probe for a speed limit, and whatever the
                            // coordinator returns for the given latitude, longitude and heading is
                            // passed back to the map.
                            null
                        },
                    onFreeDriveRoadProbe =
                        if (mapDisplayMode == MapDisplayMode.FREE_DRIVE) {
                            { lat, lon, heading ->
                                dependencies.navigationCoordinator.probeFreeDriveRoadContext(
                                    lat,
                                    lon,
                                    heading,
                                )
                            }
                        } else {
                            // Road-context probing is likewise limited to free-drive mode. Here it
                            // is null.
                            null
                        },
                    tracerRepository = dependencies.tracerRepository,
                    displayMode = mapDisplayMode,
                    freeDriveMapPresentation =
                        mapDisplayMode == MapDisplayMode.FREE_DRIVE &&
                            snapshot.freeDriveState.isRecording,
                    freeDriveExploreBrowse =
                        mapDisplayMode == MapDisplayMode.FREE_DRIVE,
                    freeDriveState =
                        if (mapDisplayMode == MapDisplayMode.FREE_DRIVE) {
                            // The live recording state reaches the map only in free-drive mode.
                            snapshot.freeDriveState
                        } else {
                            // Every other mode gets a freshly constructed FreeDriveRecordingState
                            // instead of the live one, so recording data stays out of the explore
                            // and navigate layouts.
                            FreeDriveRecordingState()
                        },
                    onStopFreeDriveFromMap =
                        if (mapDisplayMode == MapDisplayMode.FREE_DRIVE) {
                            callbacks.onStopFreeDriveFromMap
                        } else {
                            // Outside free-drive mode the map has no stop-recording action.
                            // freeDriveMapPresentation above is true only when the mode is
                            // FREE_DRIVE and recording is active, while freeDriveExploreBrowse is
                            // true in FREE_DRIVE whether or not recording has begun.
                            null
                        },
                    activeAlert = alerts.speedLimitState,
                    clearanceAlert = alerts.passiveClearanceAlert,
                    stormWarning = alerts.stormWarning,
                    duskWarning = alerts.duskAlert,
                    stateBorderAlert = alerts.stateBorderAlert,
                    activeSchoolZoneAlert = alerts.schoolZoneAlert,
                    onDismissAlert = callbacks.onDismissClearanceAlert,
                    onDismissStormWarning = callbacks.onDismissStormWarning,
                    onDismissDuskWarning = callbacks.onDismissDuskAlert,
                    onDismissStateBorderAlert = callbacks.onDismissStateBorder,
                    onDismissSchoolZoneAlert = callbacks.onDismissSchoolZone,
                    showVoicePushToTalkFab =
                        mapDisplayMode == MapDisplayMode.NAVIGATE &&
                            !navState.isNavigating &&
                            !navState.isPreviewingRoutes &&
                            !navState.isCalculating,
                    showOffRouteBanner =
                        mapDisplayMode == MapDisplayMode.NAVIGATE,
                    onVoicePushToTalk = callbacks.onPushToTalk,
                    isVoiceListening = snapshot.isVoiceListening,
                    touringSettings = snapshot.touringSettings,
                    campsStopsRepository = dependencies.campsStopsRepository,
                    fuelRepository = dependencies.fuelRepository,
                    discountRuleRepository = dependencies.discountRuleRepository,
                    onOpenSmartBowserPrompt = callbacks.onOpenSmartBowserPrompt,
                    wakeWordState = snapshot.wakeWordState,
                    onMicStatusTap = callbacks.onMicStatusTap,
                    signalRestoreSnapshot = snapshot.signalRestoreSnapshot,
                    onArmPendingSignalJob = callbacks.onArmPendingSignalJob,
                    onClearPendingSignalJob = callbacks.onClearPendingSignalJob,
                    onBack =
                        if (mapDisplayMode == MapDisplayMode.FREE_DRIVE) {
                            // In free-drive mode, back runs the same stop action as the map's stop
                            // control instead of plain navigation. The push-to-talk button, by
                            // contrast, shows only in NAVIGATE while not navigating, previewing or
                            // calculating, so it is hidden during a route calculation.
                            callbacks.onStopFreeDriveFromMap
                        } else {
                            // Explore and navigate modes use ordinary back navigation.
                            callbacks.onBack
                        },
                    onRequestLocation = callbacks.onRequestLocation,
                    onToggleDuskMode = {
                        callbacks.onChangeThemeMode(
                            if (isDusk) HitchThemeMode.SUNLIT else HitchThemeMode.DUSK,
                        )
                    },
                    onOpenFuelLogbook = {
                        callbacks.onNavigate(CockpitDestination.FUEL_LOGBOOK)
                    },
                )
            }
        }
        // The fuel screen reads and sets the current tank fraction through touringSettings and
        // callbacks, and can calibrate from a recorded fill-up.
        CockpitDestination.FUEL_LOGBOOK ->
            FuelScreen(
                fuelCoordinator = dependencies.fuelCoordinator,
                discountRuleRepository = dependencies.discountRuleRepository,
                locationRepository = dependencies.locationRepository,
                garageRepository = dependencies.garageRepository,
                currentFuelFraction = snapshot.touringSettings.currentFuelFraction,
                onSelectFuelFraction = callbacks.onSelectFuelFraction,
                onCalibrateFromFillUp = callbacks.onRecordFillUpCalibration,
                onBack = callbacks.onBack,
            )
        // The screen passes back the number and coordinates for an emergency call. The lambda adds
        // the Context captured at the top, because callbacks.onDialEmergency needs one.
        CockpitDestination.EMERGENCY_MEDICAL ->
            EmergencyMedicalScreen(
                hospitalRepository = dependencies.hospitalRepository,
                nearestSignalFinder = dependencies.nearestSignalFinder,
                locationRepository = dependencies.locationRepository,
                guardianState = snapshot.guardianState,
                isOnline = snapshot.telemetry.isOnline,
                onOpenIceCard = callbacks.onOpenIceCard,
                onOpenGuardianSheet = callbacks.onOpenGuardianSheet,
                onDialEmergency = { num, lat, lon ->
                    callbacks.onDialEmergency(context, num, lat, lon)
                },
                onBack = callbacks.onBack,
            )
        // startInAddWizard comes from the snapshot, so whatever set that flag decides whether the
        // screen opens directly in the add wizard.
        CockpitDestination.GARAGE ->
            GarageScreen(
                garageRepository = dependencies.garageRepository,
                walkaroundController = dependencies.walkaroundController,
                speechQueue = dependencies.speechQueue,
                startWithAddWizard = snapshot.garageStartInAddWizard,
                onBack = {
                    callbacks.onClearGarageWizardFlag()
                    callbacks.onBack()
                },
            )
        // The last GPS fix is collected as state, so the screen recomposes each time telemetry
        // updates. It may be null when there is no fix.
        CockpitDestination.BUSH_TELEGRAPH ->
            BushTelegraphScreen(
                communityState = snapshot.communityState,
                telemetry = dependencies.locationRepository.telemetry.collectAsState().value.lastFix,
                communityManager = dependencies.communityManager,
                onBack = callbacks.onBack,
            )
        // Marked spots can be shown on the map, routed to or added to the trip planner. The map
        // preview wraps the spot in a MapPoiItem on the CAMPS layer with blank category and
        // status, focuses it, and then opens MAP.
        CockpitDestination.TRACER ->
            TracerScreen(
                tracerRepository = dependencies.tracerRepository,
                locationRepository = dependencies.locationRepository,
                onPreviewRoute = {
                    dependencies.mapCoordinator.focusSinglePoi(
                        MapPoiItem(
                            id = it.id,
                            layer = MapLayerKind.CAMPS,
                            title = it.label,
                            subtitle = "Marked Spot",
                            town = "",
                            state = "",
                            latitude = it.lat,
                            longitude = it.lon,
                        ),
                    )
                    callbacks.onNavigate(CockpitDestination.MAP)
                },
                onNavigateToMarkedSpot = {
                    if (dependencies.freeDriveTripRepository.state.value.isRecording) {
                        // The route start is the last GPS fix. When there is none, the fixed
                        // fallback coordinates below are used, so a preview can still be requested
                        // without a fix. The rig profile is the active vehicle's, or null when
                        // there is none.
                        dependencies.freeDriveTripRepository.stopAndSaveRecording()
                    }
                    val loc = dependencies.locationRepository.telemetry.value.lastFix
                    val startLat = loc?.latitude ?: -26.65
                    val startLon = loc?.longitude ?: 150.18
                    dependencies.navigationCoordinator.previewRouteTo(
                        startLat = startLat,
                        startLon = startLon,
                        destination = NavWaypoint(
                            it.id,
                            it.label,
                            "Marked Spot",
                            it.lat,
                            it.lon,
                        ),
                        rigProfile = snapshot.garageState.activeVehicle?.rigProfile,
                    )
                    callbacks.onNavigate(CockpitDestination.NAVIGATOR)
                },
                onAddToTripPlanner = {
                    dependencies.tripPlannerRepository.addStop(
                        name = it.label,
                        subtitle = "Marked Spot",
                        latitude = it.lat,
                        longitude = it.lon,
                        stopType = "Marked Spot",
                    )
                },
                onBack = callbacks.onBack,
            )
        // Camps and stops share the route-start order of the other paths. The preview uses a camp
        // destination keyed by label, and trip-planner stops are filed under the place's category
        // shortLabel.
        CockpitDestination.CAMPS_STOPS ->
            CampsStopsScreen(
                campsStopsRepository = dependencies.campsStopsRepository,
                locationRepository = dependencies.locationRepository,
                garageRepository = dependencies.garageRepository,
                coverageOverlayStore = dependencies.coverageOverlayStore,
                freeDriveTripRepository = dependencies.freeDriveTripRepository,
                ftaTvRepository = dependencies.ftaTvRepository,
                campFeePreferences = snapshot.touringSettings.campFees,
                onOpenAntennaForSpot = callbacks.onOpenAntennaForSpot,
                onPreviewRoute = { poi ->
                    dependencies.mapCoordinator.focusSinglePoi(poi)
                    callbacks.onNavigate(CockpitDestination.MAP)
                },
                onNavigateToCampsStop = { label, lat, lon ->
                    if (dependencies.freeDriveTripRepository.state.value.isRecording) {
                        // The waypoint id is built from the label alone. For example, "Lake Bend"
                        // becomes "camp-Lake Bend", so two stops with the same label get the same
                        // id. The start point falls back to fixed coordinates as on the Tracer
                        // path.
                        dependencies.freeDriveTripRepository.stopAndSaveRecording()
                    }
                    val loc = dependencies.locationRepository.telemetry.value.lastFix
                    val startLat = loc?.latitude ?: -26.65
                    val startLon = loc?.longitude ?: 150.18
                    dependencies.navigationCoordinator.previewRouteTo(
                        startLat = startLat,
                        startLon = startLon,
                        destination = NavWaypoint(
                            id = "camp-${label}",
                            name = label,
                            latitude = lat,
                            longitude = lon,
                        ),
                        rigProfile = snapshot.garageState.activeVehicle?.rigProfile,
                    )
                    callbacks.onNavigate(CockpitDestination.NAVIGATOR)
                },
                onPlanTripToStop = { place ->
                    dependencies.tripPlannerRepository.addStop(
                        name = place.name,
                        subtitle = place.town,
                        latitude = place.latitude,
                        longitude = place.longitude,
                        stopType = place.category.shortLabel,
                    )
                },
                onBack = callbacks.onBack,
            )
        // Saved trips start a multi-stop preview, with the trip name and active rig profile,
        // instead of a single-destination one, after any free-drive recording is saved.
        CockpitDestination.TRIP_PLANNER -> {
            val onStartTripNavigation = { stops: List<NavWaypoint>, tripName: String ->
                if (dependencies.freeDriveTripRepository.state.value.isRecording) {
                    // A running recording is stopped and saved before the multi-stop preview,
                    // as on every other route-starting path.
                    dependencies.freeDriveTripRepository.stopAndSaveRecording()
                }
                dependencies.navigationCoordinator.previewMultiStopTrip(
                    stops,
                    tripName,
                    snapshot.garageState.activeVehicle?.rigProfile,
                )
                callbacks.onNavigate(CockpitDestination.NAVIGATOR)
            }
            // The trip planner opens over Saved Trips, and its back returns there.
            var tripPlannerOpen by rememberSaveable { mutableStateOf(false) }
            if (tripPlannerOpen) {
                BackHandler { tripPlannerOpen = false }
                TripPlannerScreen(
                    dependencies.tripPlannerRepository, dependencies.locationRepository, dependencies.coverageOverlayStore,
                    snapshot.garageState.activeVehicle?.rigProfile, onStartTripNavigation, onBack = { tripPlannerOpen = false },
                )
            } else {
                SavedTripsScreen(
                    userDatabase = dependencies.userDatabase,
                    rigPairSyncClient = dependencies.rigPairSyncClient,
                    onStartTripNavigation = onStartTripNavigation,
                    onBack = callbacks.onBack,
                    onOpenTripPlanner = { tripPlannerOpen = true },
                )
            }
        }
        // The coverage screen's map action goes to MAP, where the coverage overlay store it shares
        // is also handed to MapScreen.
        CockpitDestination.COVERAGE ->
            CoverageScreen(
                locationRepository = dependencies.locationRepository,
                coverageOverlayStore = dependencies.coverageOverlayStore,
                onOpenMapWithOverlays = { callbacks.onNavigate(CockpitDestination.MAP) },
                onBack = callbacks.onBack,
            )
        // Most settings are passed straight through as snapshot values and toggle callbacks.
        // Offline maps are managed from the Garage destination, and the free-drive help entry
        // opens the same beta issue report as Home's breakage report.
        CockpitDestination.SETTINGS -> {
            // onToggleTripGuardian asks for notification permission only when turning Guardian on,
            // and does so before calling the manager. Turning it off skips the request.
            SettingsDiagnosticsScreen(
                intentRouter = dependencies.intentRouter,
                speechQueue = dependencies.speechQueue,
                autoFuelStopPromptEnabled = snapshot.autoFuelStopPromptEnabled,
                onToggleAutoFuelStopPrompt = callbacks.onToggleAutoFuelStopPrompt,
                roadSafetySettings = snapshot.roadSafetySettings,
                onToggleOverspeedChime = callbacks.onToggleOverspeedChime,
                onTogglePassiveClearance = callbacks.onTogglePassiveClearance,
                onToggleStormWarnings = callbacks.onToggleStormWarnings,
                onToggleDuskWarning = callbacks.onToggleDuskWarning,
                onToggleMobileSignalAlerts = callbacks.onToggleMobileSignalAlerts,
                onToggleShareAnonymousCoverage = callbacks.onToggleShareAnonymousCoverage,
                onToggleAvoidUnsealed = callbacks.onToggleAvoidUnsealed,
                onToggleAvoidTolls = callbacks.onToggleAvoidTolls,
                onToggleAvoidFerries = callbacks.onToggleAvoidFerries,
                touringSettings = snapshot.touringSettings,
                rigProfile = snapshot.garageState.activeVehicle?.rigProfile,
                onToggleCampFeeFree = callbacks.onToggleCampFeeFree,
                onToggleCampFeeDonation = callbacks.onToggleCampFeeDonation,
                onToggleCampFeePaid = callbacks.onToggleCampFeePaid,
                onToggleCampFeeUnverified = callbacks.onToggleCampFeeUnverified,
                onToggleOvernightPrompt = callbacks.onToggleOvernightPrompt,
                onAdjustStopDrivingByMinutes = callbacks.onAdjustStopDrivingByMinutes,
                onSelectFuelFraction = callbacks.onSelectFuelFraction,
                onSelectRouteBriefingMode = callbacks.onSelectRouteBriefingMode,
                offlineMapsSnapshot = dependencies.offlineMapManager.snapshot
                    .collectAsState().value,
                onOpenOfflineMaps = { callbacks.onNavigate(CockpitDestination.GARAGE) },
                themeMode = snapshot.themeMode,
                onChangeThemeMode = callbacks.onChangeThemeMode,
                guardianState = snapshot.guardianState,
                onToggleTripGuardian = { enabled ->
                    if (enabled) callbacks.onRequestNotifications()
                    val msg = dependencies.tripGuardianManager.setTripGuardianEnabled(enabled)
                    if (!msg.isNullOrBlank()) {
                        // The manager may return a message after the change. A null or blank
                        // result is not spoken, and any other text is queued at AMBIENT priority.
                        dependencies.speechQueue.enqueue(msg, SpeechPriority.AMBIENT)
                    }
                },
                communityState = snapshot.communityState,
                communityManager = dependencies.communityManager,
                wakeWordState = snapshot.wakeWordState,
                wakeWordManager = dependencies.wakeWordManager,
                onOpenUhfCard = callbacks.onOpenUhfCard,
                onOpenCampMate = callbacks.onOpenCampMate,
                onOpenBushTelegraph = { callbacks.onNavigate(CockpitDestination.BUSH_TELEGRAPH) },
                onOpenIceCard = { callbacks.onNavigate(CockpitDestination.EMERGENCY_MEDICAL) },
                onOpenVoiceBench = { callbacks.onNavigate(CockpitDestination.VOICE_BENCH) },
                onOpenStepByStepHelp = callbacks.onOpenStepByStepHelp,
                onOpenFreeDriveHelp = callbacks.onOpenBetaIssueReport,
                updateState = snapshot.updateState,
                onCheckForUpdates = callbacks.onCheckForUpdates,
                onUpdateNow = callbacks.onUpdateNow,
                onBack = callbacks.onBack,
            )
        }
        // The initial tab and the optional target name and coordinates come from the snapshot, so
        // whatever set them before navigating, such as onOpenAntennaForSpot, decides what the
        // screen opens on.
        CockpitDestination.ANTENNA_DIRECTOR ->
            AntennaDirectorScreen(
                ftaTvRepository = dependencies.ftaTvRepository,
                locationRepository = dependencies.locationRepository,
                initialTab = snapshot.antennaInitialTab,
                initialTargetName = snapshot.antennaTargetName,
                initialTargetLat = snapshot.antennaTargetLat,
                initialTargetLon = snapshot.antennaTargetLon,
                onBack = callbacks.onBack,
            )
        // When the dependencies hold no weather coordinator, the early return leaves this
        // composition empty for the destination, and no screen is drawn.
        CockpitDestination.STORM_TRACKER -> {
            val coordinator = dependencies.weatherRiskCoordinator ?: return
            StormTrackerScreen(
                coordinator = coordinator,
                onOpenStormRadar = {
                    callbacks.onNavigate(CockpitDestination.STORM_RADAR_MAP)
                },
                onBack = callbacks.onBack,
            )
        }
        // Same null-coordinator rule as the tracker. The radar map takes its dusk flag from the
        // stored theme mode rather than from the theme colours used elsewhere.
        CockpitDestination.STORM_RADAR_MAP -> {
            val coordinator = dependencies.weatherRiskCoordinator ?: return
            StormRadarMapScreen(
                coordinator = coordinator,
                isDuskMode = snapshot.themeMode == HitchThemeMode.DUSK,
                onBack = callbacks.onBack,
            )
        }
        // The spirit level needs only a back action.
        CockpitDestination.SPIRIT_LEVEL ->
            SpiritLevelScreen(onBack = callbacks.onBack)
        // The GPS fix, road name and plate prefill the assistance screen. The fix is collected as
        // state, so the screen follows each telemetry update.
        CockpitDestination.ROADSIDE_ASSISTANCE -> {
            val fix = dependencies.locationRepository.telemetry.collectAsState().value.lastFix
            // A blank road name from the speed-limit state becomes null. For example, "" gives
            // null, while "Warrego Hwy" is passed through unchanged.
            val road = alerts.speedLimitState.roadName.takeIf { it.isNotBlank() }
            // With no active vehicle or no plate, an empty string is passed instead of null.
            val plate = snapshot.garageState.activeVehicle?.regoPlate.orEmpty()
            RoadsideAssistanceScreen(
                gpsFix = fix,
                roadName = road,
                defaultTowRego = plate,
                onCheckNearestSignal = {
                    // With no overlay shown yet, show the SIM carriers, or Telstra if none is set.
                    if (dependencies.coverageOverlayStore.state.value.activeOverlayCarriers.isEmpty()) {
                        // Only when no overlay carriers are active are they replaced with the SIM
                        // carriers. If that set is also empty, a single default carrier is used,
                        // and any existing overlay choice is left as it is.
                        val selected = dependencies.coverageOverlayStore.state.value.selectedSimCarriers
                        dependencies.coverageOverlayStore.setOverlayCarriers(
                            selected.ifEmpty { setOf(MobileCarrier.TELSTRA) },
                        )
                    }
                    callbacks.onNavigate(CockpitDestination.MAP)
                },
                onBack = callbacks.onBack,
            )
        }
        // The bench screen takes no back callback, so this branch adds a top bar that supplies the
        // title and back action above it.
        CockpitDestination.VOICE_BENCH ->
            Column(Modifier.fillMaxSize()) {
                ScreenTopBar("Voice Test Bench", callbacks.onBack)
                VoiceTestBenchScreen(
                    speechQueue = dependencies.speechQueue,
                    intentRouter = dependencies.intentRouter,
                    onOpenLearned = {
                        callbacks.onNavigate(CockpitDestination.WHAT_HITCH_LEARNED)
                    },
                )
            }
        // Reached from the voice bench's onOpenWhatHitchLearned, and back returns through
        // callbacks.onBack.
        CockpitDestination.WHAT_HITCH_LEARNED ->
            WhatHitchLearnedScreen(onBack = callbacks.onBack)
        else -> {
            // Destinations without a screen here go straight back.
            LaunchedEffect(snapshot.destination) { callbacks.onBack() }
        }
    }
}
