/*
 * Shell-level actions that the cockpit UI calls to toggle free-drive recording, start or stop
 * voice capture, and move between screens. Routing state is a current-route MutableState plus a
 * back stack of earlier routes, capped at eight entries. Each push evicts the oldest entry once
 * the cap is reached. Permission gaps are handled by launching the matching system request and
 * returning early, so the caller's action has to be repeated after the grant. Tool destinations
 * first log a silent proof-of-life, then either open an overlay flag or push a real route.
 */
package studio.calvaro.hitchnav.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import studio.calvaro.hitchnav.core.community.CommunitySettingsState
import studio.calvaro.hitchnav.core.guardian.TripGuardianManager
import studio.calvaro.hitchnav.core.location.FreeDriveTripRepository
import studio.calvaro.hitchnav.core.location.GpsTelemetrySnapshot
import studio.calvaro.hitchnav.core.location.LocationRepository
import studio.calvaro.hitchnav.core.voice.HitchVoiceConsoleController
import studio.calvaro.hitchnav.core.voice.HitchWakeWordManager
import studio.calvaro.hitchnav.core.voice.VoiceConsolePhase
import studio.calvaro.hitchnav.core.voice.VoiceConsoleState
import studio.calvaro.hitchnav.core.voice.WakeWordStatus
import studio.calvaro.hitchnav.core.voice.WakeWordUiState
import studio.calvaro.hitchnav.tools.nav.NavigationCoordinator

private fun readFlag(flag: MutableState<Boolean>): Boolean = flag.value
private fun writeFlag(flag: MutableState<Boolean>, value: Boolean) {
  flag.value = value
}
private fun currentRoute(route: MutableState<String>): String = route.value
private fun setCurrentRoute(route: MutableState<String>, value: String) {
  route.value = value
}
private fun isFreeDriveActive(flag: MutableState<Boolean>): Boolean = readFlag(flag)
private fun setFreeDriveActive(flag: MutableState<Boolean>, value: Boolean) = writeFlag(flag, value)
private fun setPermissionPromptShown(flag: MutableState<Boolean>, value: Boolean) = writeFlag(flag, value)
private fun setMicPermissionPending(flag: MutableState<Boolean>, value: Boolean) = writeFlag(flag, value)
private fun setTripGuardianOpen(flag: MutableState<Boolean>, value: Boolean) = writeFlag(flag, value)
private fun setCampMateOpen(flag: MutableState<Boolean>, value: Boolean) = writeFlag(flag, value)
private fun setCampMateHelpOpen(flag: MutableState<Boolean>, value: Boolean) = writeFlag(flag, value)
private fun setUhfOpen(flag: MutableState<Boolean>, value: Boolean) = writeFlag(flag, value)
private fun setUhfHelpOpen(flag: MutableState<Boolean>, value: Boolean) = writeFlag(flag, value)
private fun setBushTelegraphHelpOpen(flag: MutableState<Boolean>, value: Boolean) = writeFlag(flag, value)
private fun voiceConsoleState(state: androidx.compose.runtime.State<VoiceConsoleState>): VoiceConsoleState = state.value
private fun wakeWordUiState(state: androidx.compose.runtime.State<WakeWordUiState>): WakeWordUiState = state.value
private fun gpsSnapshot(state: androidx.compose.runtime.State<GpsTelemetrySnapshot>): GpsTelemetrySnapshot = state.value
private fun communitySettings(state: androidx.compose.runtime.State<CommunitySettingsState>): CommunitySettingsState = state.value

/**
 * Toggles free drive when it is already recording, otherwise starts it. When recording is on, the
 * map is showing and free drive is marked active, the tap stops free drive. In any other recording
 * case it marks free drive active and brings the map forward. Without recording, missing location
 * permission launches the request and returns without starting, so nothing records until this is
 * called again after the grant.
 */
fun toggleFreeDriveSafely(
  freeDriveTripRepository: FreeDriveTripRepository,
  backStack: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
  locationRepository: LocationRepository,
  locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
  navigationCoordinator: NavigationCoordinator,
  currentRouteState: MutableState<String>,
  freeDriveActiveState: MutableState<Boolean>,
  permissionPromptShownState: MutableState<Boolean>,
  context: Context,
  notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
  // Active guided navigation is stopped before any branch, including the one that only stops free
  // drive.
  stopNavigationIfActive(navigationCoordinator)
  val tripState = freeDriveTripRepository.state.value
  if (tripState.isRecording) {
    if (currentRoute(currentRouteState) == CockpitDestination.MAP.routeId &&
      isFreeDriveActive(freeDriveActiveState)) {
      stopFreeDriveIfActive(freeDriveTripRepository, freeDriveActiveState)
      return
    }
    setFreeDriveActive(freeDriveActiveState, true)
    if (currentRoute(currentRouteState) != CockpitDestination.MAP.routeId) {
      // Cap of eight: with eight entries the oldest (index 0) is dropped, leaving seven, and the
      // push brings it back to eight.
      if (backStack.size >= 8) {
        backStack.removeAt(0)
      }
      backStack.add(currentRoute(currentRouteState))
      setCurrentRoute(currentRouteState, CockpitDestination.MAP.routeId)
    }
    return
  }
  if (!locationRepository.hasLocationPermission()) {
    setPermissionPromptShown(permissionPromptShownState, true)
    locationPermissionLauncher.launch(
      arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
      ))
    return
  }
  // The notification request runs before recording starts and does not gate it; recording begins
  // whether or not the request is answered.
  requestNotificationsIfNeeded(context, notificationPermissionLauncher)
  freeDriveTripRepository.startRecording()
  setFreeDriveActive(freeDriveActiveState, true)
  if (currentRoute(currentRouteState) != CockpitDestination.MAP.routeId) {
    if (backStack.size >= 8) {
      backStack.removeAt(0)
    }
    backStack.add(currentRoute(currentRouteState))
    setCurrentRoute(currentRouteState, CockpitDestination.MAP.routeId)
  }
}

/**
 * Starts listening at once when RECORD_AUDIO is granted. Otherwise it writes false to the
 * attempted-state flag and launches the single-permission request, so listening does not start on
 * this call.
 */
fun pushToTalk(
  context: Context,
  voiceConsoleController: HitchVoiceConsoleController,
  micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
  micPermissionAttemptedState: MutableState<Boolean>,
) {
  val hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
  if (hasPermission) {
    voiceConsoleController.startListening()
  } else {
    setMicPermissionPending(micPermissionAttemptedState, false)
    micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
  }
}

/**
 * A status-chip tap that acts as a toggle. While the console is listening or the wake word is
 * capturing a command, the tap stops both. Otherwise a muted wake word is unmuted, a disabled one
 * is turned on for hands-free use, and any other status falls through to push-to-talk. Without mic
 * permission it writes true to the attempted-state flag and launches the request.
 */
fun onTapNavMicStatus(
  context: Context,
  micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
  voiceConsoleController: HitchVoiceConsoleController,
  wakeWordManager: HitchWakeWordManager,
  micPermissionAttemptedState: MutableState<Boolean>,
  voiceStateRef: androidx.compose.runtime.State<VoiceConsoleState>,
  wakeWordStateRef: androidx.compose.runtime.State<WakeWordUiState>,
) {
  val hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
  if (hasPermission) {
    if (voiceConsoleState(voiceStateRef).phase != VoiceConsolePhase.LISTENING &&
      wakeWordUiState(wakeWordStateRef).status != WakeWordStatus.CAPTURING_COMMAND) {
      if (wakeWordUiState(wakeWordStateRef).status == WakeWordStatus.MUTED) {
        wakeWordManager.toggleQuickMute()
      } else if (wakeWordUiState(wakeWordStateRef).status == WakeWordStatus.DISABLED) {
        wakeWordManager.setHandsFreeEnabled(true)
      } else {
        pushToTalk(context, voiceConsoleController, micPermissionLauncher, micPermissionAttemptedState)
      }
    } else {
      voiceConsoleController.stopListening()
      // The stage-2 capture flag is cleared together with stopListening so the wake-word side does
      // not stay in command capture.
      wakeWordManager.setStage2Capturing(false)
    }
  } else {
    setMicPermissionPending(micPermissionAttemptedState, true)
    micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
  }
}

/**
 * Pushes the current route and switches to the destination. Free drive is stopped whenever it is
 * active or the target is the navigator. Re-selecting the current route pushes nothing.
 */
private fun pushAndNavigate(
  backStack: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
  freeDriveActiveState: MutableState<Boolean>,
  freeDriveTripRepository: FreeDriveTripRepository,
  currentRouteState: MutableState<String>,
  destination: String,
) {
  if (isFreeDriveActive(freeDriveActiveState) || destination == CockpitDestination.NAVIGATOR.routeId) {
    stopFreeDriveIfActive(freeDriveTripRepository, freeDriveActiveState)
  }
  // HOME is the root: the whole history is cleared rather than pushed onto, so back from home has
  // nothing to pop.
  if (destination == CockpitDestination.HOME.routeId) {
    backStack.clear()
    setCurrentRoute(currentRouteState, destination)
    return
  }
  if (destination != currentRoute(currentRouteState)) {
    if (backStack.size >= 8) {
      backStack.removeAt(0)
    }
    backStack.add(currentRoute(currentRouteState))
    setCurrentRoute(currentRouteState, destination)
  }
}

/**
 * Leaving a screen always ends active free drive. The most recent route is popped and shown, and
 * an empty stack falls back to HOME, so back never leaves the shell.
 */
internal fun navigateBack(
  backStack: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
  freeDriveActiveState: MutableState<Boolean>,
  freeDriveTripRepository: FreeDriveTripRepository,
  currentRouteState: MutableState<String>,
) {
  if (isFreeDriveActive(freeDriveActiveState)) {
    stopFreeDriveIfActive(freeDriveTripRepository, freeDriveActiveState)
  }
  if (backStack.isNotEmpty()) {
    val route = backStack.removeAt(backStack.lastIndex)
    setCurrentRoute(currentRouteState, route)
  } else {
    setCurrentRoute(currentRouteState, CockpitDestination.HOME.routeId)
  }
}

/**
 * Entry point for tool destinations. The first three cases only set an overlay's open flag and
 * never touch the back stack or free drive. BUSH_TELEGRAPH and every other destination go through
 * pushAndNavigate.
 */
internal fun navigateToDestination(
  routeIntelligenceManager: TripGuardianManager,
  gpsSnapshotStateRef: androidx.compose.runtime.State<GpsTelemetrySnapshot>,
  tripGuardianOpenState: MutableState<Boolean>,
  communityStateRef: androidx.compose.runtime.State<CommunitySettingsState>,
  campMateOpenState: MutableState<Boolean>,
  campMateHelpOpenState: MutableState<Boolean>,
  uhfOpenState: MutableState<Boolean>,
  uhfHelpOpenState: MutableState<Boolean>,
  backStack: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
  freeDriveActiveState: MutableState<Boolean>,
  freeDriveTripRepository: FreeDriveTripRepository,
  currentRouteState: MutableState<String>,
  bushTelegraphHelpOpenState: MutableState<Boolean>,
  destination: CockpitDestination,
) {
  // Logged before the destination is examined, so it happens even when only a help overlay opens.
  routeIntelligenceManager.recordSilentProofOfLife("TOOL_NAVIGATION", gpsSnapshot(gpsSnapshotStateRef).lastFix)
  when (destination) {
    CockpitDestination.TRIP_GUARDIAN -> {
      setTripGuardianOpen(tripGuardianOpenState, true)
    }
    CockpitDestination.CAMP_MATE -> {
      val activeRadar = communitySettings(communityStateRef).activeCampMateAlertId != null
      val pledgeAccepted = communitySettings(communityStateRef).goodSamaritanPledgeAccepted
      val helperEnabled = communitySettings(communityStateRef).campMateHelperEnabled
      // Any one of the three settings is enough to open Camp Mate. For example, an active alert
      // with the helper off and the pledge unaccepted still opens it; only when all three are
      // unset does the help sheet appear instead.
      if (helperEnabled || activeRadar || pledgeAccepted) {
        setCampMateOpen(campMateOpenState, true)
      } else {
        setCampMateHelpOpen(campMateHelpOpenState, true)
      }
    }
    CockpitDestination.UHF_CAMP_YARN -> {
      if (communitySettings(communityStateRef).hasUhfRadio) {
        setUhfOpen(uhfOpenState, true)
      } else {
        setUhfHelpOpen(uhfHelpOpenState, true)
      }
    }
    CockpitDestination.BUSH_TELEGRAPH -> {
      // When the feature is disabled, only the help overlay opens and the route does not change.
      if (communitySettings(communityStateRef).bushTelegraphEnabled) {
        pushAndNavigate(backStack, freeDriveActiveState, freeDriveTripRepository, currentRouteState, destination.routeId)
      } else {
        setBushTelegraphHelpOpen(bushTelegraphHelpOpenState, true)
      }
    }
    else -> pushAndNavigate(backStack, freeDriveActiveState, freeDriveTripRepository, currentRouteState, destination.routeId)
  }
}
