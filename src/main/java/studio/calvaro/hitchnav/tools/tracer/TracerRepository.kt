/*
 * Keeps one observable TracerState for marking a spot, recording a trail away from it and guiding
 * the user back along that trail on foot, by car or by boat. GPS fixes and compass readings are
 * queued onto a single-threaded dispatcher. processGpsTickSync then picks a heading, feeds the
 * breadcrumb thinner and, while backtracking, evaluates steps, distances, arrows, banners and
 * voice cues. markSpot starts recording and startBacktrack switches to guidance. Both reset the
 * shared thinner and the per-session heading and voice fields. At construction, refreshSpots
 * reloads spots and resumes a recording whose spot id was stored in settings. Database writes and
 * community uploads run on an IO scope with failures swallowed, so in-memory state always leads
 * persistence.
 */
package studio.calvaro.hitchnav.tools.tracer

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import studio.calvaro.hitchnav.core.data.MarkedSpotRecord
import studio.calvaro.hitchnav.core.data.UserDatabase
import studio.calvaro.hitchnav.core.location.FreeDriveTripRepository
import studio.calvaro.hitchnav.core.location.GpsFrame
import studio.calvaro.hitchnav.core.voice.HitchSpeechQueue
import studio.calvaro.hitchnav.core.voice.SpeechPriority
import studio.calvaro.hitchnav.tools.antenna.VastDishCalculator

/**
 * Anchors named spots, records back-tracking trails, and emits [TracerState].
 */
@Suppress("TooManyFunctions")
class TracerRepository(
    private val userDatabase: UserDatabase,
    private val freeDriveTripRepository: FreeDriveTripRepository,
    private val speechQueue: HitchSpeechQueue? = null,
    private val onSyncForegroundService: (Boolean) -> Unit = { _ -> },
) {
    // Scope for database and network work. SupervisorJob keeps one failed child from cancelling
    // its siblings, and each database call inside it is wrapped in runCatching, so errors are
    // dropped rather than thrown to callers.
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Runs GPS and compass processing one task at a time. */
    internal val tickDispatcher = Dispatchers.Default.limitedParallelism(1)
    // Guards the thinner and the trail-save counters. markSpot, startBacktrack and
    // resumeRecordingIfNeeded reset the thinner from other threads while the tick dispatcher may
    // be calling acceptFix.
    private val thinnerLock = Any()
    // Holds the trail being recorded. It is reset on marking, on backtrack start and on resume,
    // and then fed by acceptFix. Its currentPoints become both trailPoints in state and the spot's
    // outgoing trail JSON.
    private val thinner = BreadcrumbThinner()
    // Together with unsavedTrailTicks, this throttles trail persistence to every third accepted
    // fix or 15 s after the previous save, whichever comes first.
    private var lastTrailSaveMs: Long = 0L
    private var unsavedTrailTicks = 0
    // Time the compass last changed the heading. The generic GPS-course fallback only applies once
    // this is more than 2.5 s old, so an active compass wins.
    private var lastSensorHeadingAtMs: Long = 0L
    // Wall-clock time of the last walking GPS heading sample. While backtracking on foot, compass
    // readings within 3.5 s of it are ignored unless the turn is sharp. Zero means no sample yet,
    // and then the next walking sample replaces the heading outright.
    private var lastWalkGpsHeadingAtMs: Long = 0L
    // Base point for deriving a walking bearing from movement. It moves whenever a bearing is
    // taken, or when the base is missing or older than 12 s.
    private var lastWalkMotionLat: Double? = null
    private var lastWalkMotionLon: Double? = null
    private var lastWalkMotionMs: Long = 0L
    // A fix carrying the same positive timestamp as the previous one is dropped. startBacktrack
    // sets this back to zero so the fix it queues is not discarded.
    private var lastProcessedGpsTimestampMs: Long = 0L

    // All writes go through update, whose copy lambdas retry on contention. Concurrent GPS,
    // compass and IO coroutines therefore do not overwrite each other's fields.
    internal val _state = MutableStateFlow(TracerState())
    val state: StateFlow<TracerState> = _state.asStateFlow()

    /** Spot IDs user dismissed for share prompt this session. */
    private val dismissedShareIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // Key of the last spoken turn or footpath cue. A cue with the same key stays silent, and
    // startBacktrack clears the key so a new session can repeat earlier cues.
    private var lastSpokenTurnKey: String? = null
    // Drift warnings are rate limited from this timestamp: 20 s for the walking breadcrumb warning
    // and 30 s for the others. startBacktrack zeroes it.
    private var lastDriftSpokenAtMs: Long = 0L
    private var arrivalSpoken = false
    // Most recent fix. It seeds startBacktrack, the walk-mode rebuild, the terrain checks and
    // markSpot's default altitude, and it is null until the first tick.
    internal var lastGpsFix: GpsFrame? = null
    // Offset added to the compass azimuth to turn a magnetic reading into a true heading. Until a
    // valid fix has produced it, the raw azimuth is used.
    private var cachedDeclinationDeg: Double? = null
    /** Position at which [cachedDeclinationDeg] was computed. */
    private var cachedDeclinationLat: Double? = null
    private var cachedDeclinationLon: Double? = null

    // Chooses what the arrow points at. Walk DIRECT and boat DIRECT_WATER use the direct spot
    // bearing, and every other case uses the trail target bearing. This is the same choice
    // navBearing makes in processGpsTickSync, so compass-driven and GPS-driven arrow updates
    // agree.
    private fun effectiveArrowBearing(st: TracerState): Double =
        when (st.selectedTravelMode) {
            TracerTravelMode.WALK ->
                if (st.walkGuidanceMode == WalkGuidanceMode.DIRECT) {
                    st.bearingToSpotDeg
                } else {
                    st.bearingToTargetDeg
                }
            TracerTravelMode.DRIVE -> st.bearingToTargetDeg
            TracerTravelMode.BOAT ->
                if (st.boatBacktrackMode == BoatBacktrackMode.DIRECT_WATER) {
                    st.bearingToSpotDeg
                } else {
                    st.bearingToTargetDeg
                }
        }

    // Smoothing is applied only on foot. The target smoother is reset whenever the step advances,
    // so the new target's distance is not blended with the old one.
    private val targetDistanceSmoother = DistanceSmoother()
    private val spotDistanceSmoother = DistanceSmoother()

    // Loading at construction also resumes an interrupted recording and retries queued community
    // uploads.
    init {
        refreshSpots()
    }

    // True in exactly the two states for which this class calls onSyncForegroundService(true).
    fun isForegroundTrackingNeeded(): Boolean {
        val s = _state.value
        return s.isRecordingTrail || s.isBacktracking
    }

    // A load failure yields an empty list, so savedSpots is cleared rather than left stale. Resume
    // uses the same list that was just published, and pending uploads are flushed afterwards in
    // the same coroutine.
    fun refreshSpots() {
        scope.launch {
            val spots = runCatching { userDatabase.loadMarkedSpots() }.getOrElse { emptyList() }
            _state.update { it.copy(savedSpots = spots) }
            resumeRecordingIfNeeded(spots)
            flushPendingTrailUploads()
        }
    }

    // Only an ongoing backtrack with an active spot reruns the direct-safety checks for the new
    // mode. Trail, step index and target are left as they were.
    fun setTravelMode(mode: TracerTravelMode) {
        _state.update { it.copy(selectedTravelMode = mode) }
        val s = _state.value
        val spot = s.activeSpot
        if (s.isBacktracking && spot != null) {
            recomputeTerrainAndRoadChecks(spot, mode)
        }
    }

    // Rebuilds the guidance trail for the new walk mode. FOOTPATHS uses the footpath trail when
    // one exists, and every other case uses the return trail.
    fun setWalkGuidanceMode(mode: WalkGuidanceMode) {
        _state.update {
            val trail = if (mode == WalkGuidanceMode.FOOTPATHS && it.footpathTrail.isNotEmpty()) {
                it.footpathTrail
            } else {
                it.returnTrail
            }
            // Breadcrumb guidance keeps the whole trail and carries no step index or target,
            // because processWalkBreadcrumbTick always points straight at the spot.
            if (mode == WalkGuidanceMode.BREADCRUMBS) {
                it.copy(
                    walkGuidanceMode = mode,
                    remainingTrail = trail,
                    currentStepIndex = 0,
                    totalSteps = 0,
                    activeTargetPoint = null,
                )
            } else {
                // DIRECT and FOOTPATHS start from an index chosen for the last fix. For example, a
                // 10-point trail with index 4 gives points 4 to 9 as remaining, totalSteps 10, and
                // point 4 as the target. Without a fix or a trail, the index is 0.
                val fix = lastGpsFix
                val startIndex = if (fix != null && trail.isNotEmpty()) {
                    BacktrackStepper.findInitialTargetIndex(
                        fix.latitude,
                        fix.longitude,
                        trail,
                        TracerTravelMode.WALK,
                    )
                } else {
                    0
                }
                val remainingTrail = if (trail.isNotEmpty()) trail.subList(startIndex, trail.size) else emptyList()
                it.copy(
                    walkGuidanceMode = mode,
                    remainingTrail = remainingTrail,
                    currentStepIndex = startIndex,
                    totalSteps = trail.size,
                    activeTargetPoint = remainingTrail.firstOrNull(),
                )
            }
        }
        lastGpsFix?.let { fix ->
            scope.launch(tickDispatcher) { processGpsTickSync(fix) }
        }
    }

    fun setFootpathVoiceEnabled(enabled: Boolean) {
        _state.update { it.copy(footpathVoiceEnabled = enabled) }
    }

    fun setDriveBacktrackMode(mode: DriveBacktrackMode) {
        _state.update { it.copy(driveBacktrackMode = mode) }
    }

    fun setBoatBacktrackMode(mode: BoatBacktrackMode) {
        _state.update { it.copy(boatBacktrackMode = mode) }
    }

    fun setVoiceGuidanceEnabled(enabled: Boolean) {
        _state.update { it.copy(voiceGuidanceEnabled = enabled) }
    }

    fun onCompassAccuracyChanged(lowAccuracy: Boolean) {
        if (_state.value.compassLowAccuracy == lowAccuracy) return
        _state.update { it.copy(compassLowAccuracy = lowAccuracy) }
    }

    // Defaults are read at call time: the current travel mode and the last fix's altitude.
    // Recording starts immediately. The thinner becomes a one-point trail at the spot, state flips
    // to recording, and the record plus the recording-spot id are saved in the background. The
    // returned status message is also placed in state.
    fun markSpot(
        lat: Double,
        lon: Double,
        accuracyMeters: Double = 5.0,
        category: MarkedSpotCategory = MarkedSpotCategory.CAMP,
        customLabel: String = "",
        notes: String = "",
        travelMode: TracerTravelMode = _state.value.selectedTravelMode,
        altitudeMeters: Double? = lastGpsFix?.altitudeMeters,
    ): String {
        val now = System.currentTimeMillis()
        // A blank or whitespace-only label falls back to the category's default spot name.
        val labelBase = customLabel.trim().ifBlank { category.defaultSpotName }
        // The reset happens under the lock because the tick dispatcher may be inside acceptFix at
        // the same moment.
        val currentPoints = synchronized(thinnerLock) {
            thinner.reset(listOf(TracerPoint(lat = lat, lon = lon, timestampMs = now, altM = altitudeMeters)))
            thinner.currentPoints
        }
        val spot = MarkedSpotRecord(
            id = "spot-${UUID.randomUUID()}",
            timestampMs = now,
            label = labelBase,
            lat = lat,
            lon = lon,
            category = category.name,
            notes = notes.trim(),
            accuracyMeters = accuracyMeters,
            outgoingTrailJson = TracerGeometry.serializeTrail(currentPoints),
            travelMode = travelMode.name,
        )
        // Save counters restart, so the first write after marking waits for three accepted fixes
        // or 15 s.
        unsavedTrailTicks = 0
        lastTrailSaveMs = now
        // Free-drive state is only read here to append a hint to the message.
        val freeDriveLog = freeDriveTripRepository.state.value.isRecording
        val freeDriveHint = if (freeDriveLog) {
            " (Free-Drive log also active)"
        } else {
            ""
        }
        val trailVerb = if (travelMode == TracerTravelMode.BOAT) "wake trail" else "breadcrumb trail"
        val msg = "Marked \"$labelBase\" (${travelMode.label}) — $trailVerb recording$freeDriveHint."
        // The new spot is prepended, so savedSpots stays newest first. Any previous backtrack
        // trails are cleared, and isBacktracking is forced off.
        _state.update { st ->
            st.copy(
                savedSpots = listOf(spot) + st.savedSpots,
                activeSpot = spot,
                selectedTravelMode = travelMode,
                isRecordingTrail = true,
                isBacktracking = false,
                trailPoints = currentPoints,
                returnTrail = emptyList(),
                remainingTrail = emptyList(),
                distanceToSpotMeters = 0.0,
                guidanceText = "Recording $trailVerb from $labelBase",
                arrivedAtSpot = false,
                lastBanner = msg,
            )
        }
        // Both writes run in order in one coroutine, and either failure is ignored. The stored
        // recording-spot id is what resumeRecordingIfNeeded looks up after a restart.
        scope.launch {
            runCatching {
                userDatabase.saveMarkedSpot(
                    id = spot.id,
                    timestampMs = spot.timestampMs,
                    label = spot.label,
                    lat = spot.lat,
                    lon = spot.lon,
                    category = spot.category,
                    notes = spot.notes,
                    accuracyMeters = spot.accuracyMeters,
                    outgoingTrailJson = spot.outgoingTrailJson,
                    travelMode = spot.travelMode,
                )
            }
            runCatching {
                userDatabase.upsertSetting(TRACER_PREF_GROUP, KEY_RECORDING_SPOT_ID, spot.id)
            }
        }
        onSyncForegroundService(true)
        return msg
    }

    // Chooses the trail to follow and may append the current position. It resets the thinner and
    // the per-session heading, voice and smoothing fields, then builds the return trail and
    // computes the first distances, bearings and arrows from the last fix. After publishing the
    // full guidance state, it queues a tick and runs the safety checks. The spoken confirmation is
    // returned, while the state carries a separate status message.
    fun startBacktrack(spot: MarkedSpotRecord, overrideMode: TracerTravelMode? = null): String {
        val current = _state.value
        // An explicit override wins. Otherwise the mode comes from the code stored on the spot.
        val mode = overrideMode ?: TracerTravelMode.fromCode(spot.travelMode)
        var trail = TracerGeometry.deserializeTrail(spot.outgoingTrailJson).toMutableList()
        val recordingThis = current.isRecordingTrail && current.activeSpot?.id == spot.id
        // When the spot being backtracked is the one still recording, the in-memory trail can be
        // longer than the last persisted JSON, so it is used instead. A spot with no trail at all
        // becomes a single point at the spot itself.
        if (recordingThis && current.trailPoints.size > trail.size) {
            trail = current.trailPoints.toMutableList()
        } else if (trail.isEmpty()) {
            trail = mutableListOf(TracerPoint(lat = spot.lat, lon = spot.lon))
        }
        val fix = lastGpsFix
        // The current position is appended only if it is accurate to 40 m and lies 2 to 150 m from
        // the last trail point. For example, a 1.2 m gap adds nothing, 80 m appends the fix, and
        // 300 m is ignored as a jump. The trail is persisted whenever this block runs, whether or
        // not a point was added.
        if (recordingThis && fix != null && fix.accuracyMeters <= 40.0) {
            val lastTrail = trail.lastOrNull()
            if (lastTrail != null) {
                val gap = TracerGeometry.haversineMeters(
                    lastTrail.lat,
                    lastTrail.lon,
                    fix.latitude,
                    fix.longitude,
                )
                if (gap in 2.0..150.0) {
                    trail.add(
                        TracerPoint(
                            lat = fix.latitude,
                            lon = fix.longitude,
                            timestampMs = fix.timestamp.takeIf { it > 0L } ?: System.currentTimeMillis(),
                            altM = fix.altitudeMeters,
                        ),
                    )
                }
            }
            val json = TracerGeometry.serializeTrail(trail)
            persistTrail(spot.id, json)
        }
        val trailPoints = trail.toList()
        synchronized(thinnerLock) {
            thinner.reset(trailPoints)
        }
        // Zeroing the dedup stamp lets the fix queued below be processed. Zeroing the walking
        // heading time makes the first walking sample replace the heading with alpha 1.0.
        lastProcessedGpsTimestampMs = 0L
        lastWalkGpsHeadingAtMs = 0L
        // The walking motion base restarts at the current fix, so bearings are measured from where
        // the backtrack began.
        lastWalkMotionLat = fix?.latitude
        lastWalkMotionLon = fix?.longitude
        lastWalkMotionMs = fix?.timestamp?.takeIf { it > 0L } ?: System.currentTimeMillis()
        val returnTrail = BacktrackStepper.buildReturnTrail(trailPoints, spot.lat, spot.lon)
        val isWalk = mode == TracerTravelMode.WALK
        // On foot, guidance starts at index 0 and keeps the whole return trail. Other modes skip
        // ahead to the index that findInitialTargetIndex picks for the current position.
        val startIndex = if (fix == null || isWalk) {
            0
        } else {
            BacktrackStepper.findInitialTargetIndex(fix.latitude, fix.longitude, returnTrail, mode)
        }
        val remainingTrail = if (isWalk) {
            returnTrail
        } else {
            returnTrail.subList(startIndex, returnTrail.size)
        }
        // The initial target bearing uses the final point of the remaining trail, not the next
        // step. The first GPS tick then replaces it with the stepper's target.
        val targetPoint = remainingTrail.last()
        // Without a fix, the distance and both bearings start at 0.
        val distanceToSpot = fix?.let {
            TracerGeometry.haversineMeters(it.latitude, it.longitude, spot.lat, spot.lon)
        } ?: 0.0
        val bearingToSpot = fix?.let {
            TracerGeometry.initialBearingDegrees(it.latitude, it.longitude, spot.lat, spot.lon)
        } ?: 0.0
        val bearingToTarget = fix?.let {
            TracerGeometry.initialBearingDegrees(it.latitude, it.longitude, targetPoint.lat, targetPoint.lon)
        } ?: 0.0
        // Fallback heading is the bearing of the first return-trail leg, or the direct spot
        // bearing when the trail has fewer than two points.
        val spotBearing = if (returnTrail.size >= 2) {
            TracerGeometry.initialBearingDegrees(
                returnTrail[0].lat,
                returnTrail[0].lon,
                returnTrail[1].lat,
                returnTrail[1].lon,
            )
        } else {
            bearingToSpot
        }
        // Heading priority: the existing compass or GPS heading, then the GPS course when it is
        // finite and speed is at least 2 km/h, then the trail-leg bearing.
        val effectiveHeadingDeg = current.headingDeg
            ?: fix?.takeIf { it.heading.isFinite() && it.speedKmh >= 2.0 }?.heading
            ?: spotBearing
        val spotArrowAngle = TracerGeometry.relativeArrowAngleDegrees(bearingToSpot, effectiveHeadingDeg)
        // On foot, the initial arrow points straight at the spot whatever the walk mode. Other
        // modes point at the target.
        val targetBearingForNav = if (isWalk) bearingToSpot else bearingToTarget
        val arrowAngle = TracerGeometry.relativeArrowAngleDegrees(targetBearingForNav, effectiveHeadingDeg)
        val drift = fix?.let {
            TracerGeometry.offTrailDriftMeters(it.latitude, it.longitude, remainingTrail)
        } ?: 0.0
        // Per-session voice and smoothing state is cleared, so cues and distances from an earlier
        // backtrack do not carry over.
        lastSpokenTurnKey = null
        lastDriftSpokenAtMs = 0L
        arrivalSpoken = false
        targetDistanceSmoother.reset()
        spotDistanceSmoother.reset()
        val directSafety = fix?.let {
            TracerGeometry.analyzeDirectSafetyOffline(
                mode = mode,
                currentLat = it.latitude,
                currentLon = it.longitude,
                spotLat = spot.lat,
                spotLon = spot.lon,
                remainingTrail = remainingTrail,
            )
        } ?: DirectSafetyCheckResult()
        // Default modes: trail-based when the return trail has at least two points and direct
        // otherwise, with drive always using trail map and voice. These replace whatever modes the
        // user had chosen before.
        val walkDefault = if (returnTrail.size >= 2) {
            WalkGuidanceMode.BREADCRUMBS
        } else {
            WalkGuidanceMode.DIRECT
        }
        val driveDefault = DriveBacktrackMode.TRAIL_MAP_VOICE
        val boatDefault = if (returnTrail.size >= 2) {
            BoatBacktrackMode.WAKE_TRAIL
        } else {
            BoatBacktrackMode.DIRECT_WATER
        }
        // The walking state starts with no step index, step count or target, matching the
        // breadcrumb default. Other modes get the index computed from the fix.
        val walkStart = if (isWalk) 0 else startIndex
        val walkTotal = if (isWalk) 0 else returnTrail.size
        val walkTarget = if (isWalk) null else targetPoint
        val navArrowCardinal = TracerGeometry.cardinalDirection(targetBearingForNav)
        val spotCardinal = TracerGeometry.cardinalDirection(bearingToSpot)
        val msg = "Backtrack active (${mode.label}) to ${spot.label}."
        val guidanceLabel = "Backtracking to ${spot.label}"
        // Recording stops here, and all footpath data from any earlier session is cleared.
        _state.update {
            it.copy(
                activeSpot = spot,
                selectedTravelMode = mode,
                walkGuidanceMode = walkDefault,
                driveBacktrackMode = driveDefault,
                boatBacktrackMode = boatDefault,
                isRecordingTrail = false,
                isBacktracking = true,
                trailPoints = trailPoints,
                returnTrail = returnTrail,
                remainingTrail = remainingTrail,
                currentStepIndex = walkStart,
                totalSteps = walkTotal,
                activeTargetPoint = walkTarget,
                distanceToTargetMeters = distanceToSpot,
                distanceToSpotMeters = distanceToSpot,
                bearingToTargetDeg = targetBearingForNav,
                bearingToSpotDeg = bearingToSpot,
                relativeArrowDeg = arrowAngle,
                directArrowDeg = spotArrowAngle,
                cardinalDir = navArrowCardinal,
                directCardinalDir = spotCardinal,
                guidanceText = guidanceLabel,
                voiceTurnBanner = null,
                offTrailDriftMeters = drift,
                headingDeg = effectiveHeadingDeg,
                footpathSteps = emptyList(),
                footpathTrail = emptyList(),
                footpathAvailable = false,
                footpathInstruction = null,
                arrivedAtSpot = false,
                directSafetyCheck = directSafety,
                lastBanner = msg,
            )
        }
        if (current.isRecordingTrail) {
            scope.launch {
                runCatching { userDatabase.upsertSetting(TRACER_PREF_GROUP, KEY_RECORDING_SPOT_ID, "") }
            }
        }
        // Because the dedup stamp was zeroed above, this queued fix runs a full step evaluation
        // straight after start.
        fix?.let { gps ->
            scope.launch(tickDispatcher) { processGpsTickSync(gps) }
        }
        onSyncForegroundService(true)
        // Runs after the state update, so the checks read the remainingTrail that was just
        // published.
        recomputeTerrainAndRoadChecks(spot, mode)
        return "Backtracking to ${spot.label}."
    }

    // Takes the first saved spot whose label or category contains the hint, ignoring case; for
    // example, "camp" matches category CAMP. Without a match or a hint, it falls back to the
    // active spot, then the newest saved spot.
    fun startBacktrackByHint(hint: String?): String {
        val spots = _state.value.savedSpots
        val spot = (
            if (!hint.isNullOrBlank()) {
                spots.firstOrNull { s ->
                    s.label.contains(hint, ignoreCase = true) ||
                        s.category.contains(hint, ignoreCase = true)
                }
            } else {
                null
            }
            ) ?: _state.value.activeSpot ?: spots.firstOrNull()
        // With no spot at all, the spoken prompt is returned instead of starting anything.
        return if (spot != null) {
            startBacktrack(spot)
        } else {
            "No marked spots saved yet. Say mark this spot first."
        }
    }

    // If recording, the final trail is persisted first. The stored recording id is then
    // overwritten with an empty value. Active spot and trails stay in state, and only the flags,
    // banner and messages change.
    fun stopBacktrack() {
        val s = _state.value
        val recordSpot = s.activeSpot
        if (s.isRecordingTrail && recordSpot != null) {
            val finalJson = TracerGeometry.serializeTrail(s.trailPoints)
            persistTrail(recordSpot.id, finalJson)
        }
        scope.launch {
            runCatching { userDatabase.upsertSetting(TRACER_PREF_GROUP, KEY_RECORDING_SPOT_ID, "") }
        }
        _state.update {
            it.copy(
                isRecordingTrail = false,
                isBacktracking = false,
                guidanceText = "Backtrack stopped",
                voiceTurnBanner = null,
                arrivedAtSpot = false,
                lastBanner = null,
            )
        }
        onSyncForegroundService(false)
    }

    // Deleting the active spot also stops recording and backtracking, drops the foreground request
    // and overwrites the stored recording id. Deleting any other spot only removes it from the
    // list.
    fun deleteSpot(id: String) {
        val activeId = _state.value.activeSpot?.id
        val stopping = activeId == id
        _state.update { st ->
            st.copy(
                savedSpots = st.savedSpots.filterNot { it.id == id },
                activeSpot = if (stopping) null else st.activeSpot,
                isRecordingTrail = if (stopping) false else st.isRecordingTrail,
                isBacktracking = if (stopping) false else st.isBacktracking,
            )
        }
        if (stopping) {
            onSyncForegroundService(false)
        }
        scope.launch {
            runCatching { userDatabase.deleteMarkedSpot(id) }
            if (stopping) {
                runCatching { userDatabase.upsertSetting(TRACER_PREF_GROUP, KEY_RECORDING_SPOT_ID, "") }
            }
        }
    }

    fun clearBanner() {
        _state.update { it.copy(lastBanner = null) }
    }

    // Non-finite readings are dropped before queueing. Processing then runs on the tick
    // dispatcher, interleaved in order with GPS ticks.
    fun onCompassHeading(azimuthDeg: Double) {
        if (!azimuthDeg.isFinite()) return
        scope.launch(tickDispatcher) { processCompassHeading(azimuthDeg) }
    }

    // Converts the azimuth to a true heading, decides whether the compass may steer at all, then
    // blends the reading into headingDeg and refreshes the arrows and guidance text.
    private fun processCompassHeading(rawAzimuthDeg: Double) {
        val st = _state.value
        val fix = lastGpsFix
        val speedKmh = fix?.speedKmh ?: 0.0
        val nowMs = System.currentTimeMillis()
        val trueHeading = if (cachedDeclinationDeg != null) {
            TracerGeometry.applyMagneticDeclination(rawAzimuthDeg, cachedDeclinationDeg!!)
        } else {
            rawAzimuthDeg
        }
        // True on foot when the new reading differs from the current smoothed heading by more than
        // 55°. For example, a heading of 10° and a reading of 80° differ by 70°.
        val steepEasternWalkTurn =
            st.selectedTravelMode == TracerTravelMode.WALK &&
                st.headingDeg != null &&
                abs(TracerGeometry.relativeArrowAngleDegrees(trueHeading, st.headingDeg)) > 55.0
        // While driving at 4 km/h or more, or boating at 3 km/h or more, the GPS course owns the
        // heading. These thresholds match the drive and boat branches of gpsHeading.
        if (st.selectedTravelMode == TracerTravelMode.DRIVE && speedKmh >= 4.0) return
        if (st.selectedTravelMode == TracerTravelMode.BOAT && speedKmh >= 3.0) return
        // During a walking backtrack, a GPS heading sample from the last 3.5 s takes precedence,
        // unless the reading signals a sharp turn.
        if (
            st.selectedTravelMode == TracerTravelMode.WALK &&
                st.isBacktracking &&
                !steepEasternWalkTurn &&
                (nowMs - lastWalkGpsHeadingAtMs) < 3_500L
        ) {
            return
        }
        // Set only when the compass is accepted. This holds off the generic GPS-course fallback
        // for 2.5 s.
        lastSensorHeadingAtMs = nowMs
        // A sharp turn while walking lets the compass catch up faster.
        val compassAlpha = when {
            st.selectedTravelMode == TracerTravelMode.WALK && steepEasternWalkTurn -> 0.25
            else -> 0.12
        }
        // The blend runs inside update, so it starts from the latest heading even if a GPS tick
        // just changed it. Arrows are set only while backtracking, and guidance text is frozen
        // after arrival.
        _state.update { current ->
            val smoothedHeading = TracerGeometry.smoothCompassHeading(
                previousDeg = current.headingDeg,
                newDeg = trueHeading,
                alpha = compassAlpha,
            )
            val bearing = effectiveArrowBearing(current)
            current.copy(
                headingDeg = smoothedHeading,
                relativeArrowDeg = if (current.isBacktracking) {
                    TracerGeometry.relativeArrowAngleDegrees(bearing, smoothedHeading)
                } else {
                    null
                },
                directArrowDeg = if (current.isBacktracking) {
                    TracerGeometry.relativeArrowAngleDegrees(current.bearingToSpotDeg, smoothedHeading)
                } else {
                    null
                },
                guidanceText = if (current.isBacktracking && !current.arrivedAtSpot) {
                    TracerGeometry.relativeGuidanceText(bearing, smoothedHeading)
                } else {
                    current.guidanceText
                },
            )
        }
    }

    // Every fix is processed on the single-threaded dispatcher, in the order the launches are
    // queued.
    fun onGpsTick(fix: GpsFrame) {
        scope.launch(tickDispatcher) { processGpsTickSync(fix) }
    }

    // On foot, the shown position is held still at or below 0.6 km/h. Above that it moves halfway
    // toward the fix; for example, a latitude of 10.0000 and a fix at 10.0002 give 10.0001. The
    // first fix and all other modes show the raw fix.
    private fun updateDisplayedPosition(travelMode: TracerTravelMode, fix: GpsFrame) {
        if (travelMode == TracerTravelMode.WALK) {
            val prevLat = _state.value.displayedLat
            val prevLon = _state.value.displayedLon
            val displayed = if (prevLat != null && prevLon != null) {
                if (fix.speedKmh <= 0.6) {
                    prevLat to prevLon
                } else {
                    val newLat = prevLat + (fix.latitude - prevLat) * 0.5
                    val newLon = prevLon + (fix.longitude - prevLon) * 0.5
                    newLat to newLon
                }
            } else {
                fix.latitude to fix.longitude
            }
            _state.update {
                it.copy(
                    displayedLat = displayed.first,
                    displayedLon = displayed.second,
                )
            }
        } else {
            _state.update {
                it.copy(
                    displayedLat = fix.latitude,
                    displayedLon = fix.longitude,
                )
            }
        }
    }

    // Order: deduplicate, remember the fix and refresh declination, move the displayed position,
    // choose a heading, record the trail, then run backtrack guidance. st is a snapshot taken
    // before the heading update, which is why later steps reread headingDeg from state.
    internal fun processGpsTickSync(fix: GpsFrame) {
        // Fixes with a zero timestamp are never treated as duplicates, and they use the wall clock
        // as their time.
        if (fix.timestamp > 0L && fix.timestamp == lastProcessedGpsTimestampMs) return
        if (fix.timestamp > 0L) {
            lastProcessedGpsTimestampMs = fix.timestamp
        }
        lastGpsFix = fix
        updateCachedDeclination(fix)
        val nowMs = if (fix.timestamp > 0L) fix.timestamp else System.currentTimeMillis()
        val st = _state.value
        updateDisplayedPosition(st.selectedTravelMode, fix)

        val isWalkMode = st.selectedTravelMode == TracerTravelMode.WALK
        val hasBearing = fix.heading.isFinite()
        // A walking heading sample comes only from fixes accurate to 12 m. At 2.2 km/h or more,
        // the GPS course is used. Otherwise a bearing is taken from the motion base, if the base
        // is under 12 s old and at least 3.5 m away. In any other case the base just moves to this
        // fix.
        val gpsHeadingSample = when {
            st.selectedTravelMode == TracerTravelMode.WALK && fix.accuracyMeters <= 12.0 -> {
                val prevLat = lastWalkMotionLat
                val prevLon = lastWalkMotionLon
                val prevMs = lastWalkMotionMs
                // With no base yet, elapsed counts as 0, and the null coordinates then route to
                // the reset branch.
                val elapsedMs = if (prevMs > 0L) nowMs - prevMs else 0L
                when {
                    hasBearing && fix.speedKmh >= 2.2 -> {
                        lastWalkMotionLat = fix.latitude
                        lastWalkMotionLon = fix.longitude
                        lastWalkMotionMs = nowMs
                        fix.heading
                    }
                    // For example, a base 5 s old and 4 m away yields a bearing and a new base. At
                    // 2 m away there is no bearing, and the base is kept so small steps can add
                    // up.
                    prevLat != null && prevLon != null && elapsedMs <= 12_000L -> {
                        val movedMeters = TracerGeometry.haversineMeters(
                            prevLat,
                            prevLon,
                            fix.latitude,
                            fix.longitude,
                        )
                        if (movedMeters >= 3.5) {
                            val bearing = TracerGeometry.initialBearingDegrees(
                                prevLat,
                                prevLon,
                                fix.latitude,
                                fix.longitude,
                            )
                            lastWalkMotionLat = fix.latitude
                            lastWalkMotionLon = fix.longitude
                            lastWalkMotionMs = nowMs
                            bearing
                        } else {
                            null
                        }
                    }
                    else -> {
                        // A missing or stale base is reset to this fix without producing a
                        // bearing.
                        lastWalkMotionLat = fix.latitude
                        lastWalkMotionLon = fix.longitude
                        lastWalkMotionMs = nowMs
                        null
                    }
                }
            }
            else -> null
        }
        // Captured before the branch below stamps lastWalkGpsHeadingAtMs, so the first walking
        // sample of a session replaces the heading.
        val walkNeedsInitialHeading = isWalkMode && lastWalkGpsHeadingAtMs == 0L
        // Source order: drive course at 4 km/h or more, boat course at 3 km/h or more, the walking
        // sample, then any mode's course at 4 km/h or more once the compass has been silent for
        // over 2.5 s.
        val gpsHeading = when {
            st.selectedTravelMode == TracerTravelMode.DRIVE &&
                fix.heading.isFinite() &&
                fix.speedKmh >= 4.0 -> fix.heading
            st.selectedTravelMode == TracerTravelMode.BOAT &&
                fix.heading.isFinite() &&
                fix.speedKmh >= 3.0 -> fix.heading
            gpsHeadingSample != null -> {
                lastWalkGpsHeadingAtMs = System.currentTimeMillis()
                gpsHeadingSample
            }
            fix.heading.isFinite() &&
                fix.speedKmh >= 4.0 &&
                nowMs - lastSensorHeadingAtMs > 2_500L -> fix.heading
            else -> null
        }
        if (gpsHeading != null) {
            // Alpha is 1.0 for the first walking sample of a session and 0.45 for every later GPS
            // heading.
            val gpsAlpha = when {
                walkNeedsInitialHeading -> 1.0
                else -> 0.45
            }
            val smoothedHeading = TracerGeometry.smoothCompassHeading(
                previousDeg = st.headingDeg,
                newDeg = gpsHeading,
                alpha = gpsAlpha,
            )
            _state.update { it.copy(headingDeg = smoothedHeading) }
        }

        // Without an active spot, only position, declination and heading are updated.
        val activeSpot = st.activeSpot ?: return

        // The thinner decides whether this fix adds a point. A rejected fix leaves the trail, the
        // save counters and the spot JSON untouched.
        if (st.isRecordingTrail) {
            val currentPoints = synchronized(thinnerLock) {
                if (
                    !thinner.acceptFix(
                        lat = fix.latitude,
                        lon = fix.longitude,
                        speedKmh = fix.speedKmh,
                        accuracyMeters = fix.accuracyMeters,
                        timestampMs = nowMs,
                        mode = st.selectedTravelMode,
                        altitudeMeters = fix.altitudeMeters,
                    )
                ) {
                    null
                } else {
                    thinner.currentPoints
                }
            }
            if (currentPoints != null) {
                val outgoingJson = TracerGeometry.serializeTrail(currentPoints)
                // The new JSON is copied into the active spot and its savedSpots entry, so a
                // backtrack started before the next save still sees the full trail.
                _state.update {
                    val updatedSpot = if (it.activeSpot?.id == activeSpot.id) {
                        it.activeSpot?.copy(outgoingTrailJson = outgoingJson)
                    } else {
                        it.activeSpot
                    }
                    val savedSpots = it.savedSpots.map { spot ->
                        if (spot.id == activeSpot.id) spot.copy(outgoingTrailJson = outgoingJson) else spot
                    }
                    it.copy(
                        trailPoints = currentPoints,
                        activeSpot = updatedSpot,
                        savedSpots = savedSpots,
                    )
                }
                // The counter is checked under the lock because markSpot resets it from other
                // threads. For example, accepted fixes at 0 s, 4 s and 8 s save on the third one,
                // and a single fix 16 s after the last save saves at once.
                val shouldPersist = synchronized(thinnerLock) {
                    unsavedTrailTicks += 1
                    val interval = unsavedTrailTicks >= 3 || nowMs - lastTrailSaveMs >= 15_000L
                    if (!interval) {
                        return@synchronized false
                    }
                    unsavedTrailTicks = 0
                    lastTrailSaveMs = nowMs
                    true
                }
                if (shouldPersist) {
                    persistTrail(activeSpot.id, outgoingJson)
                }
            }
        }

        // Guidance runs only while backtracking. markSpot and startBacktrack never leave recording
        // and backtracking both set.
        if (!st.isBacktracking) return

        // Walking breadcrumb ticks accurate to 25 m go to the simpler handler. Less accurate ones
        // skip guidance entirely, because the else branches below are not reached.
        if (st.selectedTravelMode == TracerTravelMode.WALK && st.walkGuidanceMode == WalkGuidanceMode.BREADCRUMBS) {
            if (fix.accuracyMeters <= 25.0) {
                processWalkBreadcrumbTick(st, fix, activeSpot, nowMs)
                return
            }
        } else if (
            st.selectedTravelMode == TracerTravelMode.WALK &&
            fix.accuracyMeters > 12.0 &&
            st.distanceToSpotMeters > 0.0
        ) {
            return
        } else {
        // The footpath graph is used only for FOOTPATHS with a non-empty footpath trail. Otherwise
        // the return trail is used, or else a single point at the spot.
        val useFootpathGuidance =
            st.selectedTravelMode == TracerTravelMode.WALK &&
                st.walkGuidanceMode == WalkGuidanceMode.FOOTPATHS &&
                st.footpathTrail.isNotEmpty()
        val activeTrack = when {
            useFootpathGuidance -> st.footpathTrail
            st.returnTrail.isNotEmpty() -> st.returnTrail
            else -> listOf(TracerPoint(activeSpot.lat, activeSpot.lon))
        }
        // The stepper returns the next index, the target point, the remaining and target
        // distances, arrival and a turn preview. Everything below derives from it.
        val stepResult = BacktrackStepper.evaluateStep(
            userLat = fix.latitude,
            userLon = fix.longitude,
            accuracyMeters = fix.accuracyMeters,
            returnTrail = activeTrack,
            currentIndex = st.currentStepIndex,
            mode = st.selectedTravelMode,
            isFootpath = useFootpathGuidance,
        )
        if (stepResult.advanced) {
            targetDistanceSmoother.reset()
        }
        // The remaining trail starts at the stepper's next index. Drift and the next voice turn
        // are measured against it.
        val remainingTrail = activeTrack.subList(stepResult.nextIndex, activeTrack.size)
        val spotDistance = TracerGeometry.haversineMeters(
            fix.latitude,
            fix.longitude,
            activeSpot.lat,
            activeSpot.lon,
        )
        // Only walking distances are smoothed. Drive and boat show raw values.
        val displayTargetDistance = if (st.selectedTravelMode == TracerTravelMode.WALK) {
            targetDistanceSmoother.update(stepResult.distanceToTargetMeters)
        } else {
            stepResult.distanceToTargetMeters
        }
        val displaySpotDistance = if (st.selectedTravelMode == TracerTravelMode.WALK) {
            spotDistanceSmoother.update(spotDistance)
        } else {
            spotDistance
        }
        val bearingToSpot = TracerGeometry.initialBearingDegrees(
            fix.latitude,
            fix.longitude,
            activeSpot.lat,
            activeSpot.lon,
        )
        val bearingToTarget = TracerGeometry.initialBearingDegrees(
            fix.latitude,
            fix.longitude,
            stepResult.targetPoint.lat,
            stepResult.targetPoint.lon,
        )
        // Read fresh because any heading set earlier in this tick went into state after st was
        // captured.
        val headingDeg = _state.value.headingDeg
        // Same bearing choice as effectiveArrowBearing, so the compass path keeps pointing the
        // same way between ticks.
        val navBearing = when (st.selectedTravelMode) {
            TracerTravelMode.WALK ->
                if (st.walkGuidanceMode == WalkGuidanceMode.DIRECT) bearingToSpot else bearingToTarget
            TracerTravelMode.DRIVE -> bearingToTarget
            TracerTravelMode.BOAT ->
                if (st.boatBacktrackMode == BoatBacktrackMode.DIRECT_WATER) bearingToSpot else bearingToTarget
        }
        // Without any heading, both arrows are null and the guidance text is built from a null
        // heading.
        val arrow = headingDeg?.let { TracerGeometry.relativeArrowAngleDegrees(navBearing, it) }
        val spotArrow = headingDeg?.let {
            TracerGeometry.relativeArrowAngleDegrees(bearingToSpot, it)
        }
        val drift = TracerGeometry.offTrailDriftMeters(fix.latitude, fix.longitude, remainingTrail)
        val nearTarget = stepResult.arrivedAtSpot
        val turnCue = BacktrackStepper.findNextVoiceTurn(
            fix.latitude,
            fix.longitude,
            remainingTrail,
            st.selectedTravelMode,
        )
        // Returns the instruction text with its distance. The distance drives the 45 m voice
        // threshold.
        val footInstruction = if (useFootpathGuidance) {
            buildFootpathInstruction(
                fix.latitude,
                fix.longitude,
                st.footpathSteps,
                activeSpot.label,
                stepResult,
            )
        } else {
            null
        }
        val voiceTurnBanner = buildVoiceTurnBanner(
            step = stepResult,
            turnCue = turnCue,
            spotLabel = activeSpot.label,
        )
        // Speech is decided before state is written. It uses the pre-tick step index and modes
        // from st.
        maybeSpeakBacktrackGuidance(
            st = st,
            step = stepResult,
            turnCue = turnCue,
            footpathCue = footInstruction,
            driftMeters = drift,
            spotLabel = activeSpot.label,
            nowMs = nowMs,
        )
        val navGuidance = if (nearTarget) {
            "Arrived at ${activeSpot.label}"
        } else {
            TracerGeometry.relativeGuidanceText(navBearing, headingDeg)
        }
        // The share prompt appears only when the user first arrives (the previous arrivedAtSpot
        // was false), the spot was not dismissed, and TrailSharePrep accepts the mode, category
        // and recorded trail length. Otherwise any existing prompt is kept.
        _state.update {
            val trailLengthMeters = TracerGeometry.polylineLengthMeters(it.trailPoints)
            val shouldSuggestShare = nearTarget && !it.arrivedAtSpot &&
                !dismissedShareIds.contains(activeSpot.id) &&
                TrailSharePrep.shouldSuggestShare(
                    mode = it.selectedTravelMode,
                    categoryCode = activeSpot.category,
                    distanceMeters = trailLengthMeters,
                )
            it.copy(
                remainingTrail = remainingTrail,
                currentStepIndex = stepResult.nextIndex,
                totalSteps = activeTrack.size,
                activeTargetPoint = stepResult.targetPoint,
                distanceToTargetMeters = displayTargetDistance,
                distanceToSpotMeters = displaySpotDistance,
                trailRemainingMeters = stepResult.remainingTrailMeters,
                bearingToTargetDeg = bearingToTarget,
                bearingToSpotDeg = bearingToSpot,
                relativeArrowDeg = arrow,
                directArrowDeg = spotArrow,
                cardinalDir = TracerGeometry.cardinalDirection(navBearing),
                directCardinalDir = TracerGeometry.cardinalDirection(bearingToSpot),
                voiceTurnBanner = voiceTurnBanner,
                nextTurnPreview = stepResult.nextTurnPreview,
                offTrailDriftMeters = drift,
                guidanceText = navGuidance,
                arrivedAtSpot = nearTarget,
                footpathInstruction = footInstruction?.first,
                showSharePromptSpot = if (shouldSuggestShare) activeSpot else it.showSharePromptSpot,
            )
        }
        }
    }

    // Breadcrumb walking has no stepping. It always points straight at the spot, measures drift
    // against the whole return trail, and counts arrival within 10 m; for example, 9.5 m is
    // arrived and 10.5 m is not.
    private fun processWalkBreadcrumbTick(
        st: TracerState,
        fix: GpsFrame,
        activeSpot: MarkedSpotRecord,
        nowMs: Long,
    ) {
        val track = st.returnTrail.ifEmpty {
            listOf(TracerPoint(activeSpot.lat, activeSpot.lon))
        }
        val spotDistance = TracerGeometry.haversineMeters(
            fix.latitude,
            fix.longitude,
            activeSpot.lat,
            activeSpot.lon,
        )
        val bearingToSpot = TracerGeometry.initialBearingDegrees(
            fix.latitude,
            fix.longitude,
            activeSpot.lat,
            activeSpot.lon,
        )
        val headingDeg = _state.value.headingDeg
        val arrow = headingDeg?.let {
            TracerGeometry.relativeArrowAngleDegrees(bearingToSpot, it)
        }
        val drift = TracerGeometry.offTrailDriftMeters(fix.latitude, fix.longitude, track)
        val nearTarget = spotDistance <= 10.0
        val guidance = if (nearTarget) {
            "You're back at ${activeSpot.label}"
        } else {
            TracerGeometry.relativeGuidanceText(bearingToSpot, headingDeg)
        }
        maybeSpeakWalkBreadcrumbGuidance(
            st = st,
            nearTarget = nearTarget,
            driftMeters = drift,
            spotLabel = activeSpot.label,
            nowMs = nowMs,
        )
        _state.update {
            // Step fields are zeroed and both arrows show the same spot-relative angle, since
            // target and spot are the same here.
            it.copy(
                remainingTrail = track,
                currentStepIndex = 0,
                totalSteps = 0,
                activeTargetPoint = null,
                distanceToTargetMeters = spotDistance,
                distanceToSpotMeters = spotDistance,
                trailRemainingMeters = 0.0,
                bearingToTargetDeg = bearingToSpot,
                bearingToSpotDeg = bearingToSpot,
                relativeArrowDeg = arrow,
                directArrowDeg = arrow,
                guidanceText = guidance,
                voiceTurnBanner = null,
                nextTurnPreview = null,
                offTrailDriftMeters = drift,
                arrivedAtSpot = nearTarget,
            )
        }
    }

    // Without a queue, or with voice off, nothing is spoken. Arrival only sets the flag. Drift
    // above 25 m is spoken at most every 30 s as whole metres; for example, 31.6 m is spoken as
    // 32.
    private fun maybeSpeakWalkBreadcrumbGuidance(
        st: TracerState,
        nearTarget: Boolean,
        driftMeters: Double,
        spotLabel: String,
        nowMs: Long,
    ) {
        val queue = speechQueue ?: return
        if (!st.voiceGuidanceEnabled) return
        if (nearTarget) {
            arrivalSpoken = true
            return
        }
        if (driftMeters > 25.0 &&
            nowMs - lastDriftSpokenAtMs >= 30_000L
        ) {
            lastDriftSpokenAtMs = nowMs
            val msg = "You are ${driftMeters.roundToInt().coerceAtLeast(25)} metres from your trail. " +
                "Angle back gently when you can."
            queue.enqueue(msg, SpeechPriority.ADVISORY)
        }
    }

    // Skips non-finite positions and 0,0. Recomputes only when shouldRefreshCachedDeclination
    // reports the cached position as stale. Missing altitude counts as 0 m, and the current time
    // is used rather than the fix time.
    private fun updateCachedDeclination(fix: GpsFrame) {
        if (!fix.latitude.isFinite() || !fix.longitude.isFinite()) return
        if (fix.latitude == 0.0 && fix.longitude == 0.0) return
        if (!TracerGeometry.shouldRefreshCachedDeclination(
                fix.latitude,
                fix.longitude,
                cachedDeclinationLat,
                cachedDeclinationLon,
            )
        ) {
            return
        }
        cachedDeclinationDeg = VastDishCalculator.declinationDegrees(
            latDeg = fix.latitude,
            lonDeg = fix.longitude,
            altitudeMeters = fix.altitudeMeters ?: 0.0,
            timeMillis = System.currentTimeMillis(),
        )
        cachedDeclinationLat = fix.latitude
        cachedDeclinationLon = fix.longitude
    }

    // Write without waiting. The caller continues at once and any database failure is discarded.
    private fun persistTrail(spotId: String, json: String) {
        scope.launch(Dispatchers.IO) {
            runCatching { userDatabase.updateMarkedSpotTrail(spotId, json) }
        }
    }

    /** Persists the trail recorded so far without stopping the recording. */
    fun flushRecordingTrail() {
        // Does nothing without an active spot or when not recording. It saves the in-state
        // trailPoints, not the thinner's.
        val s = _state.value
        val recordSpot = s.activeSpot ?: return
        if (!s.isRecordingTrail) return
        val json = TracerGeometry.serializeTrail(s.trailPoints)
        persistTrail(recordSpot.id, json)
    }

    // Returns early when no id is stored, no saved spot matches it, or that spot's trail is empty.
    // Otherwise the thinner is reloaded with the stored trail, and state switches to recording in
    // the spot's mode. A state that is already recording is left as it is, and the foreground
    // request follows the resulting flag.
    private suspend fun resumeRecordingIfNeeded(spots: List<MarkedSpotRecord>) {
        val id = runCatching {
            userDatabase.getSetting(TRACER_PREF_GROUP, KEY_RECORDING_SPOT_ID)
        }.getOrNull() ?: return
        val spot = spots.firstOrNull { it.id == id } ?: return
        val trail = TracerGeometry.deserializeTrail(spot.outgoingTrailJson)
        if (trail.isEmpty()) return
        if (_state.value.isRecordingTrail) return
        synchronized(thinnerLock) { thinner.reset(trail) }
        val resumedMode = TracerTravelMode.fromCode(spot.travelMode)
        _state.update {
            if (it.isRecordingTrail) {
                return@update it
            }
            val trailVerb = if (resumedMode == TracerTravelMode.BOAT) {
                "wake trail"
            } else {
                "breadcrumb trail"
            }
            it.copy(
                activeSpot = spot,
                selectedTravelMode = resumedMode,
                isRecordingTrail = true,
                isBacktracking = false,
                trailPoints = trail,
                returnTrail = emptyList(),
                remainingTrail = emptyList(),
                guidanceText = "Recording $trailVerb from ${spot.label}",
            )
        }
        if (_state.value.isRecordingTrail) {
            onSyncForegroundService(true)
        }
    }

    // Priority: arrival, then a turn cue within 120 m, then going straight for the remaining trail
    // length. For example, a cue 80 m ahead shows the turn, while one 150 m ahead shows the
    // straight instruction.
    private fun buildVoiceTurnBanner(
        step: StepAdvanceResult,
        turnCue: TrailTurnCue?,
        spotLabel: String,
    ): String {
        if (step.arrivedAtSpot) return "Arrived back at $spotLabel"
        if (turnCue != null && turnCue.distanceAheadMeters <= 120.0) {
            return "${turnCue.directionLabel} in ${TracerGeometry.formatDistance(turnCue.distanceAheadMeters)}"
        }
        return "Go straight for ${TracerGeometry.formatDistance(step.remainingTrailMeters)}"
    }

    // Returns the text and its distance. With no steps, it follows the footpath for the remaining
    // trail length. Otherwise the first step is the baseline, replaced by the first later step 10
    // to 1500 m away that is closer. For example, with steps at 200 m, 5 m and 60 m, the 5 m step
    // is too close and the 60 m one is chosen.
    private fun buildFootpathInstruction(
        userLat: Double,
        userLon: Double,
        steps: List<FootpathStep>,
        spotLabel: String,
        step: StepAdvanceResult,
    ): Pair<String, Double>? {
        if (step.arrivedAtSpot) return "Arrived at $spotLabel" to 0.0
        if (steps.isEmpty()) {
            return "Follow footpath for ${TracerGeometry.formatDistance(step.remainingTrailMeters)}" to step.remainingTrailMeters
        }
        var ahead = steps.first()
        var dist = TracerGeometry.haversineMeters(userLat, userLon, ahead.lat, ahead.lon)
        // Switch to the first later step that is within range and closer than the first one.
        for (i in 1 until steps.size) {
            val candidate = steps[i]
            val candidateDist = TracerGeometry.haversineMeters(userLat, userLon, candidate.lat, candidate.lon)
            if (candidateDist in 10.0..1500.0 && candidateDist < dist) {
                ahead = candidate
                dist = candidateDist
                break
            }
        }
        val text = "${ahead.instruction} in ${TracerGeometry.formatDistance(dist)}"
        return text to dist
    }

    // Footpath mode has its own voice switch and ignores voiceGuidanceEnabled. It speaks a cue
    // within 45 m once per instruction, keyed on the text before " in ", so a shrinking distance
    // does not repeat it.
    private fun maybeSpeakBacktrackGuidance(
        st: TracerState,
        step: StepAdvanceResult,
        turnCue: TrailTurnCue?,
        footpathCue: Pair<String, Double>?,
        driftMeters: Double,
        spotLabel: String,
        nowMs: Long,
    ) {
        val queue = speechQueue ?: return
        val useFootpathGuidance =
            st.selectedTravelMode == TracerTravelMode.WALK &&
                st.walkGuidanceMode == WalkGuidanceMode.FOOTPATHS
        if (useFootpathGuidance) {
            if (!st.footpathVoiceEnabled) return
            if (step.arrivedAtSpot) {
                arrivalSpoken = true
                return
            }
            val cue = footpathCue
            if (cue != null && cue.second <= 45.0) {
                val key = "fp:${cue.first.substringBefore(" in ")}"
                if (key != lastSpokenTurnKey) {
                    lastSpokenTurnKey = key
                    queue.enqueue(cue.first, SpeechPriority.NAVIGATION)
                }
            }
            return
        }
        if (!st.voiceGuidanceEnabled) return

        if (st.selectedTravelMode == TracerTravelMode.WALK &&
            st.walkGuidanceMode == WalkGuidanceMode.BREADCRUMBS
        ) {
            // Drift of 10 m or more triggers a critical warning at most every 20 s, floored at 10
            // m in the spoken number.
            if (driftMeters >= 10.0 &&
                nowMs - lastDriftSpokenAtMs >= 20_000L
            ) {
                lastDriftSpokenAtMs = nowMs
                val msg = "Warning: ${driftMeters.roundToInt().coerceAtLeast(10)} metres off your trail. " +
                    "Stop and step back onto your track."
                queue.enqueue(msg, SpeechPriority.CRITICAL)
            }
            return
        }

        // && binds tighter than ||, so only drive with trail map and voice, or boat with wake
        // trail, gets spoken cues here.
        val trailGuidance =
            st.selectedTravelMode == TracerTravelMode.DRIVE &&
                st.driveBacktrackMode == DriveBacktrackMode.TRAIL_MAP_VOICE ||
                st.selectedTravelMode == TracerTravelMode.BOAT &&
                st.boatBacktrackMode == BoatBacktrackMode.WAKE_TRAIL
        if (!trailGuidance) return

        if (step.arrivedAtSpot) {
            arrivalSpoken = true
            return
        }

        // The drift threshold is 50 m on a boat and 60 m otherwise. The spoken value is rounded to
        // the nearest 5; for example, 63 m is said as 65. A drift warning ends the call, so no
        // turn cue is spoken in the same tick.
        val announceSpot = when (st.selectedTravelMode) {
            TracerTravelMode.BOAT -> 50.0
            else -> 60.0
        }
        if (driftMeters >= announceSpot &&
            nowMs - lastDriftSpokenAtMs >= 30_000L
        ) {
            lastDriftSpokenAtMs = nowMs
            val roundedDrift = (driftMeters / 5.0).roundToInt() * 5
            val msg = "You are ${roundedDrift.coerceAtLeast(10)} metres off your track. " +
                "Steer back onto the trail."
            queue.enqueue(msg, SpeechPriority.ADVISORY)
            return
        }

        if (turnCue != null) {
            // Turn cues are spoken within 45 m when driving and 35 m otherwise. The key combines
            // the current step, the cue step and the label, so the same turn is not repeated.
            // Distances are rounded to 5 with a floor of 10: 23 m becomes 25, and 4 m becomes 10.
            val cueDistanceThreshold = when (st.selectedTravelMode) {
                TracerTravelMode.DRIVE -> 45.0
                else -> 35.0
            }
            if (turnCue.distanceAheadMeters <= cueDistanceThreshold) {
                val key = "${st.currentStepIndex}:${turnCue.stepIndex}:${turnCue.directionLabel}"
                if (key != lastSpokenTurnKey) {
                    lastSpokenTurnKey = key
                    val roundedDistance = (turnCue.distanceAheadMeters / 5.0).roundToInt() * 5
                    val msg = "${turnCue.directionLabel} in ${roundedDistance.coerceAtLeast(10)} metres."
                    queue.enqueue(msg, SpeechPriority.NAVIGATION)
                }
            }
        }
    }

    // With no fix, nothing runs. Otherwise a first result is published straight away from the
    // current remaining trail, and the drift is recomputed. The check then reruns on IO with whatever
    // remaining trail is current by then, using the same captured fix, and is discarded if the
    // active spot has changed.
    private fun recomputeTerrainAndRoadChecks(spot: MarkedSpotRecord, mode: TracerTravelMode) {
        val fix = lastGpsFix ?: return
        val s = _state.value
        val remaining = s.remainingTrail
        val quickResult = TracerGeometry.analyzeDirectSafetyOffline(
            mode = mode,
            currentLat = fix.latitude,
            currentLon = fix.longitude,
            spotLat = spot.lat,
            spotLon = spot.lon,
            remainingTrail = remaining,
        )
        _state.update {
            it.copy(
                directSafetyCheck = quickResult,
            )
        }
        scope.launch(Dispatchers.IO) {
            val refinedResult = TracerGeometry.analyzeDirectSafetyOffline(
                mode = mode,
                currentLat = fix.latitude,
                currentLon = fix.longitude,
                spotLat = spot.lat,
                spotLon = spot.lon,
                remainingTrail = _state.value.remainingTrail,
            )
            _state.update {
                if (it.activeSpot?.id != spot.id) return@update it
                it.copy(directSafetyCheck = refinedResult)
            }
            // then the online terrain, footpath and mapped-road checks
            checkTerrainAndRoads(mode, fix, spot)
        }
    }

    // Remembers the dismissal for this session, so arrival will not prompt again for the spot. The
    // visible prompt is cleared only if it belongs to this spot.
    fun dismissSharePrompt(spotId: String) {
        dismissedShareIds.add(spotId)
        _state.update {
            if (it.showSharePromptSpot?.id == spotId) it.copy(showSharePromptSpot = null) else it
        }
    }

    // The prompt is dismissed and a status is shown at once. The privacy pipeline then runs on the
    // stored raw trail. A null or failed payload reports the trail as too short. A failed or
    // throwing submission stores the payload in the pending queue and increments the counter, so
    // that flushPendingTrailUploads can send it later.
    @Suppress("LongParameterList")
    fun submitCommunityTrail(
        spot: MarkedSpotRecord,
        name: String,
        trailType: CommunityTrailType,
        difficulty: CommunityTrailDifficulty,
        notes: String,
        trimPrivacyEnds: Boolean,
    ) {
        dismissedShareIds.add(spot.id)
        _state.update {
            if (it.showSharePromptSpot?.id == spot.id) {
                it.copy(
                    showSharePromptSpot = null,
                    lastBanner = "Preparing anonymous trail…",
                )
            } else {
                it.copy(lastBanner = "Preparing anonymous trail…")
            }
        }
        scope.launch {
            val payload = runCatching {
                TrailPrivacyPipeline.prepare(
                    name = name,
                    trailType = trailType,
                    difficulty = difficulty,
                    notes = notes,
                    socialSpotId = spot.id,
                    travelMode = TracerTravelMode.fromCode(spot.travelMode),
                    rawTrail = TracerGeometry.deserializeTrail(spot.outgoingTrailJson),
                    trimPrivacyEnds = trimPrivacyEnds,
                )
            }.getOrNull()
            if (payload == null) {
                _state.update { it.copy(lastBanner = "Trail too short to share safely.") }
                return@launch
            }
            val shared = runCatching { CommunityTrailsClient.submitTrail(payload) }.getOrDefault(false)
            if (shared) {
                _state.update { it.copy(lastBanner = "Shared \"$name\" anonymously.") }
            } else {
                val queued = runCatching { userDatabase.enqueuePendingTrailUpload("trail-${java.util.UUID.randomUUID()}", payload, System.currentTimeMillis()) }
                if (queued.isFailure) {
                    _state.update { it.copy(lastBanner = "Could not share or save the trail. Try again later.") }
                    return@launch
                }
                _state.update { state ->
                    state.copy(
                        pendingShareCount = state.pendingShareCount + 1,
                        lastBanner = "Saved offline — will upload when you have signal.",
                    )
                }
            }
        }
    }

    // The counter is first set to the full pending count. Uploads are sent in order and stop at
    // the first failure, leaving the rest for later. Each one is deleted only after it was
    // accepted; for example, with three pending and the second failing, the count ends at 2.
    private suspend fun flushPendingTrailUploads() {
        val pending = runCatching { userDatabase.loadPendingTrailUploads() }.getOrElse { emptyList() }
        _state.update { it.copy(pendingShareCount = pending.size) }
        if (pending.isEmpty()) return
        var remaining = pending.size
        for ((id, payload) in pending) {
            val ok = runCatching { CommunityTrailsClient.submitTrail(payload) }.getOrDefault(false)
            if (!ok) break
            runCatching { userDatabase.deletePendingTrailUpload(id) }
            remaining -= 1
        }
        _state.update { it.copy(pendingShareCount = remaining.coerceAtLeast(0)) }
    }

    // nearbyLoading stays true until the fetch returns. Pending uploads are flushed first, in the
    // same coroutine, before the fetch.
    fun loadNearbyTrails(lat: Double, lon: Double, typeFilter: CommunityTrailType? = null) {
        _state.update { it.copy(nearbyTrailsLoading = true) }
        scope.launch {
            flushPendingTrailUploads()
            val trails = runCatching { CommunityTrailsClient.fetchNearbyTrails(lat, lon, typeFilter) }.getOrNull()
            _state.update { it.copy(nearbyTrails = trails ?: it.nearbyTrails, nearbyTrailsLoading = false) }
        }
    }

    // Wraps a community trail as a temporary spot, with an id prefixed "community-", anchored at
    // the trail's first point. It is not saved to the database or added to savedSpots, and the
    // trail type's mode is forced as an override. The points list must be non-empty, because
    // first() throws otherwise.
    fun followCommunityTrail(trail: CommunityTrailSummary): String {
        val first = trail.points.first()
        val spot = MarkedSpotRecord(
            id = "community-${trail.id}",
            timestampMs = System.currentTimeMillis(),
            label = trail.name,
            lat = first.lat,
            lon = first.lon,
            category = "CUSTOM",
            notes = trail.notes,
            accuracyMeters = 5.0,
            outgoingTrailJson = TracerGeometry.serializeTrail(trail.points.toList()),
            travelMode = trail.trailType.travelMode.name,
        )
        return startBacktrack(spot, trail.trailType.travelMode)
    }

    // Settings group and key under which the id of the recording spot is stored, so an interrupted
    // recording can be resumed.
    companion object {
        private const val TRACER_PREF_GROUP = "hitchnav_tracer_prefs"
        private const val KEY_RECORDING_SPOT_ID = "recording_spot_id"
    }
}
