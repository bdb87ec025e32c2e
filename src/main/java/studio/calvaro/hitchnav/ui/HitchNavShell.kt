/*
 * Glue for the app shell that links voice, location, free-drive recording and navigation. Spoken
 * alerts pass through a shared timestamp map that suppresses repeats, and lifecycle resumes are
 * counted in Compose state. Permission callbacks complete actions that were deferred until the
 * user answered a prompt. The caller sets a MutableState flag before launching the request, and
 * the callback clears it. Starting free drive first stops any navigation, preview or route
 * calculation and then moves the shell to the map.
 */
package studio.calvaro.hitchnav.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.HashMap
import java.util.Locale
import studio.calvaro.hitchnav.core.data.GarageRepository
import studio.calvaro.hitchnav.core.location.FreeDriveTripRepository
import studio.calvaro.hitchnav.core.location.LocationRepository
import studio.calvaro.hitchnav.core.voice.HitchSpeechQueue
import studio.calvaro.hitchnav.core.voice.HitchVoiceConsoleController
import studio.calvaro.hitchnav.core.voice.HitchWakeWordManager
import studio.calvaro.hitchnav.core.voice.SpeechPriority
import studio.calvaro.hitchnav.core.voice.VoiceRoutingContext
import studio.calvaro.hitchnav.tools.garage.WalkaroundSessionController
import studio.calvaro.hitchnav.tools.nav.NavigationCoordinator

internal fun buildVoiceRoutingContext(
    locationRepository: LocationRepository,
    garageRepository: GarageRepository,
    walkaroundSessionController: WalkaroundSessionController
): VoiceRoutingContext {
    // lastFix may be null, in which case the copied context has null latitude and longitude.
    val location = locationRepository.telemetry.value.lastFix
    return garageRepository.toVoiceRoutingContext(
        walkaroundSessionController.state.value.isActive
    ).copy(
        userLat = location?.latitude,
        userLon = location?.longitude
    )
}

internal fun enqueueAlertOnce(
    tracker: HashMap<String, Long>,
    speechQueue: HitchSpeechQueue,
    message: String,
    priority: SpeechPriority,
    dedupeScope: String,
    dedupeWindowMillis: Long = 600_000L
) {
    val trimmed = message.trim()
    // Blank or whitespace-only messages return here, so they are never spoken and never written to
    // the tracker.
    if (trimmed.isEmpty()) {
        return
    }
    // Distances are masked so the same alert at a different distance counts as a repeat
    val normalized = trimmed
        .lowercase(Locale.ROOT)
        .replace(Regex("\\b\\d+(?:\\.\\d+)?\\s*(?:kilometres?|kilometers?|km|metres?|meters?|m)\\b"), "#")
        .replace(Regex("\\s+"), " ")
        .trim()
    // For example, "Turn left in 200 m" and "Turn left in 1.5 km" both normalise to "turn left in
    // #", so with scope "nav" both share the key "nav:turn left in #".
    val dedupeKey = "$dedupeScope:$normalized"
    val now = System.currentTimeMillis()
    // The check and the write happen under one lock, so two threads with the same key cannot both
    // announce. The timestamp is stored only on announcement, so suppressed repeats do not extend
    // the default 10-minute window.
    val shouldAnnounce = synchronized(tracker) {
        val lastAnnouncedAt = tracker[dedupeKey]
        if (lastAnnouncedAt != null && now - lastAnnouncedAt < dedupeWindowMillis) {
            false
        } else {
            tracker[dedupeKey] = now
            true
        }
    }
    if (shouldAnnounce) {
        // The trimmed original text is spoken, not the normalised key.
        speechQueue.enqueue(trimmed, priority)
    }
}

@Composable
private fun rememberResumeCounter(lifecycleOwner: LifecycleOwner): Int {
    // The counter survives recomposition. Reading its value on return makes the caller recompose
    // on every ON_RESUME.
    val resumeCounter = remember { mutableStateOf(0) }
    // When the lifecycleOwner changes, the old observer is removed and a new one is added. The
    // counter is not reset, because its remember has no key.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                resumeCounter.value = resumeCounter.value + 1
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    return resumeCounter.value
}

internal fun requestNotificationsIfNeeded(
    context: Context,
    notificationLauncher: ManagedActivityResultLauncher<String, Boolean>
) {
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
    // request.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

internal fun onMicPermissionResult(
    wakeWordManager: HitchWakeWordManager,
    voiceConsoleController: HitchVoiceConsoleController,
    pendingWakeWordEnable: MutableState<Boolean>,
    granted: Boolean
) {
    val hadPendingWakeWordEnable = pendingWakeWordEnable.value
    // The flag is cleared before acting so that a deferred wake-word enable is consumed exactly
    // once. That pending request receives the result whether it was granted or denied. Without a
    // pending request, a grant starts listening directly.
    pendingWakeWordEnable.value = false
    if (hadPendingWakeWordEnable) {
        wakeWordManager.onPermissionResult(granted)
    } else if (granted) {
        wakeWordManager.setForeground(true)
        voiceConsoleController.startListening()
    }
}

internal fun onLocationPermissionResult(
    locationRepository: LocationRepository,
    navigationCoordinator: NavigationCoordinator,
    freeDriveTripRepository: FreeDriveTripRepository,
    destinationBackStack: MutableList<String>,
    pendingFreeDriveStart: MutableState<Boolean>,
    context: Context,
    notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    isFreeDriveRecording: MutableState<Boolean>,
    currentDestinationRoute: MutableState<String>,
    results: Map<String, @JvmSuppressWildcards Boolean>
) {
    // Location start is attempted on every result, and permission is then rechecked through the
    // repository.
    locationRepository.startIfPermitted()
    if (pendingFreeDriveStart.value) {
        // The pending flag is cleared even when permission is denied, so a denial cancels the
        // deferred free-drive start.
        pendingFreeDriveStart.value = false
        if (locationRepository.hasLocationPermission()) {
            requestNotificationsIfNeeded(context, notificationLauncher)
            val navigationState = navigationCoordinator.state.value
            if (
                navigationState.isNavigating ||
                navigationState.isPreviewingRoutes ||
                navigationState.isCalculating
            ) {
                navigationCoordinator.stopNavigation()
            }
            freeDriveTripRepository.startRecording()
            isFreeDriveRecording.value = true
            val destination = currentDestinationRoute.value
            // If the shell is already on the map, nothing is pushed onto the back stack.
            if (destination != CockpitDestination.MAP.routeId) {
                // When the stack holds 8 entries, the oldest one at index 0 is dropped before the
                // push.
                if (destinationBackStack.size >= 8) {
                    destinationBackStack.removeAt(0)
                }
                destinationBackStack.add(destination)
                currentDestinationRoute.value = CockpitDestination.MAP.routeId
            }
        }
    }
}

internal fun stopFreeDriveIfActive(
    freeDriveTripRepository: FreeDriveTripRepository,
    isFreeDriveRecording: MutableState<Boolean>
) {
    // The UI flag is cleared unconditionally, even when the repository reports no active
    // recording.
    isFreeDriveRecording.value = false
    val recordingState = freeDriveTripRepository.state.value
    if (recordingState.isRecording) {
        freeDriveTripRepository.stopAndSaveRecording()
    }
}

internal fun stopNavigationIfActive(navigationCoordinator: NavigationCoordinator) {
    val navigationState = navigationCoordinator.state.value
    // These are the same three states that end navigation before free drive starts recording.
    if (
        navigationState.isNavigating ||
        navigationState.isPreviewingRoutes ||
        navigationState.isCalculating
    ) {
        navigationCoordinator.stopNavigation()
    }
}
