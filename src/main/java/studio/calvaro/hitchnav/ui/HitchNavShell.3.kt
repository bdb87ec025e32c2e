/*
 * Builds the cockpit's single root screen: a fixed column of header, a middle area chosen by the
 * top of a string back stack, an optional fuel-stop prompt, a voice console banner and a bottom
 * navigation strip. GPS frames are collected into one telemetry state, and screens receive its
 * last fix through lambdas, so they read the position when they call rather than when they are
 * built. Physical keys go to the cockpit command dispatcher before any child sees them, and system
 * back is intercepted while away from home or while a trip is recording. The fallback branch hosts
 * the guardian, voice capture and fuel fill-up dialogs, wiring their callbacks to the trip
 * guardian, wake-word manager, speech queue and touring preferences. The stage-2 capture flag and
 * the wake-word manager are always changed together, so their states must stay in step.
 */
package studio.calvaro.hitchnav.ui

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import studio.calvaro.hitchnav.core.community.CommunityManager
import studio.calvaro.hitchnav.core.data.FuelCalibrationEngine
import studio.calvaro.hitchnav.core.data.FuelStationRecord
import studio.calvaro.hitchnav.core.data.FuelStationStopDetector
import studio.calvaro.hitchnav.core.data.TouringPreferences
import studio.calvaro.hitchnav.core.dialogue.CockpitCommandDispatcher
import studio.calvaro.hitchnav.core.guardian.TripGuardianManager
import studio.calvaro.hitchnav.core.location.FreeDriveTripRepository
import studio.calvaro.hitchnav.core.location.GpsFrame
import studio.calvaro.hitchnav.core.voice.HitchVoiceConsoleController
import studio.calvaro.hitchnav.core.voice.HitchWakeWordManager
import studio.calvaro.hitchnav.core.voice.SpeechPriority
import studio.calvaro.hitchnav.tools.guardian.IceCardActivity

/**
 * Takes the long-lived managers and repositories from its caller; fuelDetectorFlow may be null,
 * and every write to it below is null-safe, so clearing a detected stop simply does nothing when
 * no flow was passed in.
 */
@Composable
internal fun HitchNavShell(
    gpsFrames: Flow<GpsFrame>,
    freeDriveTripRepository: FreeDriveTripRepository,
    touringPreferences: TouringPreferences,
    cockpitCommandDispatcher: CockpitCommandDispatcher,
    braveQuestDashboardRepository: BraveQuestDashboardRepository,
    fuelDetectorFlow: MutableStateFlow<FuelStationRecord?>?,
    tripGuardianManager: TripGuardianManager,
    voiceConsoleController: HitchVoiceConsoleController,
    jayGarageReportCoordinator: HitchJayGarageReportCoordinator,
    wakeWordManager: HitchWakeWordManager,
    communityManager: CommunityManager,
    freeRoamProgressRepository: studio.calvaro.hitchnav.core.data.FreeRoamProgressRepository,
) {
    val context = LocalContext.current
    val focusRequester = remember { FocusRequester() }
    // The back stack is remembered across recompositions and starts with the single entry "home";
    // being a snapshot state list, any push or pop recomposes the shell and switches the middle
    // screen.
    val screenBackStack = remember { mutableStateListOf("home") }
    // Despite its name, this lambda only calls navigateBack, so the fuel screen's back action
    // takes the same path as the header's back button.
    val openSystemHome: () -> Unit = { navigateBack() }
    // Falls back to "home" if the stack is ever empty, so the screen switch and the back handler
    // always have a name to compare against.
    val currentScreenName = screenBackStack.lastOrNull() ?: "home"

    // Back is only intercepted when off the home screen, when route is not HOME, or while a trip
    // is recording; on home with nothing recording, the press falls through to the default system
    // behaviour.
    BackHandler(
        enabled = currentScreenName != "home" || route != CockpitDestination.HOME || isRecordingTrip,
    ) {
        // While recording, back never leaves the trip; it forces route to FREE_DRIVE so the
        // recording screen is brought to the front instead.
        if (isRecordingTrip) {
            route = CockpitDestination.FREE_DRIVE
        } else {
            navigateBack()
        }
    }

    // Read through a delegate, so each lambda below that reads gpsState.lastFix gets the newest
    // fix at the moment it runs.
    val gpsState by collectGpsTelemetry(gpsFrames)

    // The outer box must be focusable and carry the focus requester (also handed to the header)
    // for onPreviewKeyEvent to receive hardware keys at all.
    androidx.compose.foundation.layout.Box(
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent { event ->
                val consumed = cockpitCommandDispatcher.handlePhysicalKey(event)
                // Preview handlers run before children see the event; a key the dispatcher
                // consumes switches route to VOICE, and returning true stops the key from reaching
                // any child.
                if (consumed) {
                    route = CockpitDestination.VOICE
                }
                // Returning false for unhandled keys lets normal focus navigation and child
                // handlers still process them.
                consumed
            },
        contentAlignment = Alignment.Center,
    ) {
        // Box draws children in order, so the backdrop sits behind the rounded cockpit surface.
        CockpitBackdrop()
        androidx.compose.material3.Surface(
            color = HitchNavPalette.CockpitBlack,
            contentColor = HitchNavPalette.Glass,
            shape = CockpitShape,
            border = BorderStroke(1.dp, HitchNavPalette.Blue.copy(alpha = 0.28f)),
            modifier = Modifier.testTag("hitchnav-cockpit-shell"),
        ) {
            // Children stack top to bottom in this order, 12 dp apart: header, screen area,
            // optional fuel prompt, voice banner, bottom strip.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Only the motion and garage labels are live; the garage label shows the active
                // vehicle's registration and uses the fixed fallback when there is no active
                // vehicle or no registration.
                HeaderCard(
                    currentName = currentScreenName,
                    onBack = { navigateBack() },
                    onAuthority = systemIntegrationNavigation(context),
                    focusRequester = focusRequester,
                    developerToolsMode = developerToolsMode,
                    clockLabel = "2szr",
                    zoneLabel = "m",
                    batteryLabel = "y+",
                    motionLabel = gpsState.motionLabel,
                    garageLabel = garageState.activeVehicle?.registration ?: "6N",
                )

                // Weight 1 gives the screen area all height left after the header, prompt, banner
                // and strip have been measured.
                Box(modifier = Modifier.weight(1f)) {
                    // One gift-shop lambda is shared by the three screens that offer an upsell, so
                    // they all open the same destination.
                    val onGiftShop = { navigateToDestination(CockpitDestination.GIFT_SHOP) }
                    // Screens are keyed by plain strings; with a stack of ["home", "fuel"] the
                    // fuel dashboard shows, "shop" and "garage" draw nothing here, and any other
                    // name, "home" included, reaches the dialog host.
                    when (currentScreenName) {
                        "fuel" -> {
                            // The fuel dashboard reads the fix lazily and reports level changes
                            // using the active vehicle's tank capacity, with a null rig profile
                            // when no vehicle is active.
                            FuelDashboardScreen(
                                repository = FuelStationRepository.instance,
                                calibration = fuelCalibration,
                                locationProvider = { gpsState.lastFix },
                                onOpenStation = { updatedStation, fix, granted ->
                                    updateStationById(FuelStationRepository.instance, updatedStation, fix, granted)
                                },
                                onAutoPromptChanged = { enabled ->
                                    fuelAutoPromptEnabled = enabled
                                    FuelStationStopDetector.setAutoPromptEnabled(context, enabled)
                                    if (!enabled) {
                                        // Turning the prompt off also drops any stop already detected.
                                        fuelStationStopDetector?.reset()
                                        // Clearing the shared flow removes any pending detected
                                        // stop, so a prompt cannot appear after the user has
                                        // turned prompting off.
                                        fuelDetectorFlow?.value = null
                                    }
                                },
                                onFuelLevelChanged = { fraction ->
                                    touringPreferences.setCurrentFuelFraction(
                                        fraction,
                                        FuelCalibrationEngine.activeTankCapacityLitres(garageState.activeVehicle?.rigProfile),
                                    )
                                },
                                onFillUpRecorded = { litres, full ->
                                    touringPreferences.recordFillUp(litres, full, garageState.activeVehicle?.rigProfile)
                                },
                                onBack = openSystemHome,
                            )
                        }
                        "voice" -> {
                            // Shown when the voice route is active, including after a consumed
                            // hardware key.
                            VoiceSurfaceActivity()
                        }
                        "free_drive" -> {
                            // Leaving free drive clears the recording flag before saving, so later
                            // back presses are no longer redirected to FREE_DRIVE and pop the
                            // stack normally.
                            FreeDriveCockpitScreen(
                                gpsFrames = gpsFrames,
                                repository = freeDriveTripRepository,
                                tier = singlePlayerTier,
                                onBack = {
                                    isRecordingTrip = false
                                    freeDriveTripRepository.stopAndSaveRecording()
                                    navigateBack()
                                },
                                onAuthority = systemIntegrationNavigation(context),
                            )
                        }
                        "corpus_tools" -> {
                            // Corpus tools receive the tier and the preview-unlock switch so they
                            // can gate content and send the user to the gift shop.
                            CorpusToolsActivity(
                                preferences = touringPreferences,
                                onBack = {
                                    navigateBack()
                                },
                                tier = singlePlayerTier,
                                previewUnlockEnabled = previewUnlockEnabled,
                                onOpenGiftShop = onGiftShop,
                                onOpenAuthority = systemIntegrationNavigation(context),
                            )
                        }
                        "campmate_helper" -> {
                            // Only the tier and the gift-shop route are needed here.
                            CampMateHelperScreen(
                                tier = singlePlayerTier,
                                onOpenGiftShop = onGiftShop,
                            )
                        }
                        "community" -> {
                            // The community screen shares the same lazy fix provider as the other
                            // location-aware screens.
                            CommunityScreen(
                                manager = communityManager,
                                locationProvider = { gpsState.lastFix },
                                onOpenGiftShop = onGiftShop,
                            )
                        }
                        "guardian" -> {
                            // The guardian dashboard reads and deletes records through the trip
                            // guardian's repository, and toggles arrival shares through the
                            // manager itself.
                            GuardianDashboardScreen(
                                repository = tripGuardianManager.repository,
                                currentFix = { gpsState.lastFix },
                                onNavigateTo = { lat, lng, label ->
                                    val activity = context as? Activity
                                    if (activity != null) {
                                        // External navigation needs an Activity; when the context
                                        // is not one, the tap is silently ignored.
                                        navigateToLocation(activity, lat, lng, label)
                                    }
                                },
                                onToggleShare = { lat, lng, label ->
                                    tripGuardianManager.toggleArrivalShare(lat, lng, label)
                                },
                                onDeleteRecord = { id ->
                                    tripGuardianManager.repository.deleteById(id)
                                },
                            )
                        }
                        "shop" -> Unit
                        "garage" -> Unit
                        else -> {
                        // Hosts the guardian sheet, community pledge, CampMate helper, voice
                        // capture and fuel fill-up dialogs; each callback closes its dialog by
                        // resetting the matching show flag.
                        GuardianFlowDialogs(
                            showGuardianSheet = showGuardianSheet,
                            onDismissPledge = { showCommunityPledge = false },
                            communityManager = communityManager,
                            onAccept = {
                                requestNotificationsIfNeeded()
                                communityManager.acceptPledgeAndEnableCampMateHelper()
                                showCommunityPledge = false
                                showCampMateHelper = true
                            },
                            showCampMateHelper = showCampMateHelper,
                            tripGuardianManager = tripGuardianManager,
                            repository = freeDriveTripRepository,
                            fixProvider = { gpsState.lastFix },
                            jayGarageReportCoordinator = jayGarageReportCoordinator,
                            onClose = { showCampMateHelper = false },
                            showVoiceCapture = showVoiceCapture,
                            onStage2CaptureChanged = { capturing ->
                                if (capturing) {
                                    // Starting capture always sets the flag and informs the
                                    // wake-word manager.
                                    isStage2Capturing = true
                                    wakeWordManager.setStage2Capturing(true)
                                } else if (isStage2Capturing) {
                                    isStage2Capturing = false
                                    wakeWordManager.setStage2Capturing(false)
                                }
                            },
                            onCloseVoiceCapture = {
                                if (isStage2Capturing) {
                                    // Closing the dialog mid-capture releases the wake-word
                                    // manager first; otherwise it would stay in stage-2 capture
                                    // with no dialog showing.
                                    isStage2Capturing = false
                                    wakeWordManager.setStage2Capturing(false)
                                }
                                showVoiceCapture = false
                            },
                            onTripGuardianToggled = { enabled ->
                                if (enabled) {
                                    // Notification permission is only requested when guardian is
                                    // being enabled, not when it is disabled.
                                    requestNotificationsIfNeeded()
                                }
                                val message = tripGuardianManager.setTripGuardianEnabled(enabled)
                                if (!message.isNullOrBlank()) {
                                    // A null or blank result from the manager produces no speech.
                                    speechQueue.enqueue(message, SpeechPriority.AMBIENT)
                                }
                            },
                            onManualCheckIn = { mode, note ->
                                requestNotificationsIfNeeded()
                                speechQueue.enqueue(
                                    tripGuardianManager.recordManualCheckIn(
                                        mode,
                                        note,
                                        gpsState.lastFix,
                                        cockpitCommandDispatcher.guardianAdapter.formatActiveRigSummary(garageState.activeVehicle),
                                    ),
                                    SpeechPriority.AMBIENT,
                                )
                                showGuardianSheet = false
                            },
                            onSnoozeHere = {
                                val lastFix = gpsState.lastFix
                                // Snoozing needs a position; without a fix the sheet stays open.
                                if (lastFix != null) {
                                    // The manager's snooze reply is spoken at ambient priority,
                                    // the same priority as check-in replies.
                                    speechQueue.enqueue(
                                        tripGuardianManager.snoozeHereUntilILeave(lastFix.latitude, lastFix.longitude),
                                        SpeechPriority.AMBIENT,
                                    )
                                    // Only closed once a snooze was actually recorded.
                                    showGuardianSheet = false
                                }
                            },
                            onOpenIceCard = {
                                showGuardianSheet = false
                                context.startActivity(Intent(context, IceCardActivity::class.java))
                            },
                            garageState = garageState,
                            touringPreferences = touringPreferences,
                            showFuelFillDialog = showFuelFillDialog,
                            pendingFuelStation = pendingFuelStation,
                            onFillUpLogged = { fuelType, litres, pricePerLitre, totalCost, fullTank, stationName, note ->
                                touringPreferences.recordFillUp(litres, fullTank, garageState.activeVehicle?.rigProfile)
                                coroutineScope.launch {
                                    // The fill-up is written to preferences synchronously first;
                                    // the coordinator call is launched and the dialog closes at
                                    // once, without waiting for it to finish.
                                    fuelVoiceCommandCoordinator.onFillUpLogged(
                                        fuelType,
                                        litres,
                                        pricePerLitre,
                                        totalCost,
                                        stationName,
                                        note,
                                        garageState.activeVehicle,
                                    )
                                }
                                showFuelFillDialog = false
                                pendingFuelStation = null
                            },
                        )
                    }
                }
                }

                // The prompt appears only while a detected stop is present; logging a fill clears
                // the detector flow, keeps the record as the pending station for the dialog, and
                // opens it; onFillUpLogged later sets the pending station back to null.
                detectedFuelStop?.let { record ->
                    FuelStopPromptCard(
                        record = record,
                        onLogFill = {
                            fuelDetectorFlow?.value = null
                            pendingFuelStation = record
                            showFuelFillDialog = true
                        },
                    )
                }

                // Banner navigation first changes the destination, then dismisses the banner so it
                // does not stay over the new screen.
                VoiceConsoleBanner(
                    controller = voiceConsoleController,
                    onNavigate = { target ->
                        navigateToDestination(target)
                        voiceConsoleController.dismissBanner()
                    },
                )

                // The garage tab is handled by onOpenMyRig instead of the normal destination
                // navigation; every other tab goes through navigateToDestination.
                BottomNavStrip(bottomNavItems) { destination ->
                    if (destination == CockpitDestination.GARAGE) {
                        onOpenMyRig()
                    } else {
                        navigateToDestination(destination)
                    }
                }
            }
        }
    }
}
