/*
 * Records a free-drive trip: starting and stopping a recording, feeding location samples through a
 * StationaryTripGuard, and publishing progress as a StateFlow. startRecording resets the guard,
 * publishes a fresh recording state and asks a foreground service to start. onLocationSample and
 * refreshElapsedTick fold the guard's totals and the elapsed time into that state, but only while
 * it says recording. stopAndSaveRecording snapshots the guard, publishes a summary message, sends
 * a stop intent to the service and writes the trip to UserDatabase on a background scope. Every
 * read and write of the guard is made while holding guardLock.
 */
package studio.calvaro.hitchnav.core.location

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject
import studio.calvaro.hitchnav.core.data.UserDatabase
import java.util.Locale
import java.util.UUID

class FreeDriveTripRepository(
    context: Context,
    private val userDatabase: UserDatabase
) {

    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed background save from cancelling the scope for later saves,
     * and Dispatchers.Default runs the saves off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Distance and breadcrumbs are always read together under this lock, so each reading pairs a
     * distance with the breadcrumbs from the same moment.
     */
    private val guardLock = Any()
    private val guard = StationaryTripGuard()

    private val _state = MutableStateFlow(FreeDriveRecordingState())
    val state: StateFlow<FreeDriveRecordingState> = _state.asStateFlow()

    fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Either grant is enough, so coarse-only permission still allows recording.
        return fine || coarse
    }

    fun startRecording(): Boolean {
        // Starting again while already recording changes nothing and reports success, leaving the
        // current trip and guard untouched.
        if (_state.value.isRecording) return true

        if (!hasLocationPermission()) {
            _state.update {
                it.copy(
                    lastSavedSummary = "Location permission is needed to record a trip."
                )
            }
            return false
        }

        // Resetting before the new state is published clears the distance and breadcrumbs of the
        // previous trip so they don't carry into this one.
        synchronized(guardLock) { guard.reset() }

        val startedAt = System.currentTimeMillis()
        // A whole new state replaces the old one, which also clears any message left from the last
        // stop.
        _state.value = FreeDriveRecordingState(
            isRecording = true,
            startedAtMs = startedAt,
            elapsedMs = 0L,
            distanceKm = 0.0,
            pointCount = 0,
            stationaryPromptShown = false,
            lastSavedSummary = null
        )

        val serviceIntent = Intent(appContext, FreeDriveRecordingService::class.java).apply {
            action = "studio.calvaro.hitchnav.action.FREE_DRIVE_START"
        }

        // If the service start throws, onForegroundStartFailed rolls the state back to not
        // recording and false is returned, while the guard stays reset.
        return runCatching { appContext.startForegroundService(serviceIntent) }
            .onFailure { onForegroundStartFailed() }
            .isSuccess
    }

    /** Called when starting the foreground recording service fails. */
    internal fun onForegroundStartFailed() {
        _state.update {
            it.copy(
                isRecording = false,
                lastSavedSummary = "Allow location access first to record a trip."
            )
        }
    }

    fun stopAndSaveRecording(): String {
        val current = _state.value
        // With nothing recording, only a message is returned, and neither the service nor the
        // database is touched.
        if (!current.isRecording) return "No trip recording active."

        val finishedAt = System.currentTimeMillis()
        // Clamped to zero so that a wall clock set backwards during the trip can't yield a
        // negative duration.
        val elapsedMs = (finishedAt - current.startedAtMs).coerceAtLeast(0L)
        val (distanceKm, points) = synchronized(guardLock) {
            guard.distanceKm to guard.breadcrumbs
        }

        // Locale.US fixes the decimal point, so 12.34 km is shown as "Saved 12.3 km free-drive
        // trip (...)".
        val message = String.format(
            Locale.US,
            "Saved %.1f km free-drive trip (%s).",
            distanceKm,
            current.copy(elapsedMs = elapsedMs).formattedElapsed()
        )
        _state.value = FreeDriveRecordingState(
            isRecording = false,
            lastSavedSummary = message
        )

        val serviceIntent = Intent(appContext, FreeDriveRecordingService::class.java).apply {
            action = "studio.calvaro.hitchnav.action.FREE_DRIVE_STOP"
        }
        // A failure to deliver the stop intent is swallowed, because the state already says not
        // recording.
        runCatching { appContext.startService(serviceIntent) }

        // Persist the finished trip in the background
        scope.launch {
            val trackJson = serializeBreadcrumbs(points)
            // With no points, start and end are null, so the trip is saved with null coordinates
            // and a "[]" track.
            val start = points.firstOrNull()
            val end = points.lastOrNull()
            try {
                val tripId = "trip-${UUID.randomUUID()}"
                userDatabase.saveFreeDriveTrip(
                    id = tripId,
                    startedAtMs = current.startedAtMs,
                    endedAtMs = finishedAt,
                    distanceKm = distanceKm,
                    durationMs = elapsedMs,
                    startLat = start?.lat,
                    startLon = start?.lon,
                    endLat = end?.lat,
                    endLon = end?.lon,
                    trackJson = trackJson,
                    notes = "Free-drive recording (${points.size} track points)"
                )
            } catch (e: Throwable) {
                // A failed save replaces the saved message in the state, if it is still showing.
                _state.update {
                    if (it.lastSavedSummary == message) {
                        it.copy(lastSavedSummary = "Could not save the free-drive trip.")
                    } else {
                        it
                    }
                }
            }
        }

        // Returned at once, before the background save finishes and whether or not it succeeds.
        return message
    }

    fun toggleRecording(): Boolean {
        return if (_state.value.isRecording) {
            stopAndSaveRecording()
            // A stop always yields false and a start yields its own result, so the return value
            // tells whether recording is now active.
            false
        } else {
            startRecording()
        }
    }

    internal fun onLocationSample(frame: GpsFrame): StationaryGuardStep {
        // A zero or negative fix timestamp falls back to the wall clock.
        val timestampMs = frame.timestamp.takeIf { it > 0L } ?: System.currentTimeMillis()
        val speedKmh = frame.speedKmh.toFloat()

        // Every sample is fed to the guard whether or not a trip is recording, and only the state
        // update below checks isRecording.
        val (step, distanceKm, breadcrumbCount) = synchronized(guardLock) {
            val guardStep = guard.onFix(
                lat = frame.latitude,
                lon = frame.longitude,
                speedKmh = speedKmh,
                timestampMs = timestampMs
            )
            Triple(guardStep, guard.distanceKm, guard.breadcrumbs.size)
        }

        _state.update { current ->
            if (!current.isRecording) return@update current
            current.copy(
                elapsedMs = (System.currentTimeMillis() - current.startedAtMs).coerceAtLeast(0L),
                distanceKm = distanceKm,
                pointCount = breadcrumbCount,
                stationaryPromptShown = current.stationaryPromptShown || step.shouldNotifyStationary
            )
        }
        return step
    }

    internal fun refreshElapsedTick() {
        // Only the elapsed time changes here, and distance and breadcrumb count are left for
        // onLocationSample to update; nothing changes when not recording.
        _state.update { current ->
            if (!current.isRecording) return@update current
            current.copy(
                elapsedMs = (System.currentTimeMillis() - current.startedAtMs).coerceAtLeast(0L)
            )
        }
    }

    /** Saves a marked spot in the background and returns a confirmation message. */
    fun saveQuickMarkedSpot(lat: Double, lon: Double, label: String = "Marked Spot"): String {
        val now = System.currentTimeMillis()
        val spotId = "spot-${UUID.randomUUID()}"
        
        scope.launch {
            try {
                userDatabase.saveMarkedSpot(
                    id = spotId,
                    timestampMs = now,
                    label = label,
                    lat = lat,
                    lon = lon
                )
            } catch (e: Throwable) {
                // A failed save is reported through the state's summary message.
                _state.update { it.copy(lastSavedSummary = "Could not save the marked spot.") }
            }
        }

        // Coordinates are shown to four decimals with Locale.US, and the message is returned
        // without waiting for the save.
        return String.format(Locale.US, "Marked spot saved (%.4f, %.4f).", lat, lon)
    }

    companion object {
        /**
         * Builds a JSON array of objects with lat, lon and ts keys in list order, such as
         * [{"lat":1.5,"lon":2.5,"ts":1000}], and an empty list gives "[]".
         */
        internal fun serializeBreadcrumbs(points: List<TripBreadcrumbPoint>): String =
            JSONArray().apply {
                points.forEach { point ->
                    put(
                        JSONObject()
                            .put("lat", point.lat)
                            .put("lon", point.lon)
                            .put("ts", point.timestampMs)
                    )
                }
            }.toString()
    }
}
