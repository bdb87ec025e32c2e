/*
 * Keeps one GuardianState in a StateFlow, mirrors it to TripGuardianStore, and turns user actions,
 * location ticks, battery readings and route lookahead into state changes. Most changes compute a
 * fresh deadline and go through persistAndSchedule. That method saves the state and reschedules
 * the escalation alarms. When the contact is verified and a fix is known, it also sends a
 * heartbeat or queues it for the offline sync worker. Pauses and snoozes cancel alarms and send or
 * queue a pause instead, while small edits use updateAndSave, and spokenEvents carries speech text
 * to listeners.
 */
package studio.calvaro.hitchnav.core.guardian

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import studio.calvaro.hitchnav.core.location.GpsFrame

/**
 * Central coordinator for Trip Guardian:
 * - Persistent Trip Guardian toggle + modes
 * - Deadline computation on check-in
 * - Offline queue (QUEUED_OFFLINE state, persisted in the store)
 * - Escalation alarm scheduling
 * - Heartbeat and pause dispatch to the guardian API
 * - Home base / temporary safe zone snoozing
 */
class TripGuardianManager(
    context: Context,
    private val apiClient: GuardianApiClient = GuardianApiClient(),
) {
    /**
     * Holding the application context rather than the one passed in keeps the manager from
     * retaining a shorter-lived Activity context.
     */
    private val appContext = context.applicationContext
    private val store = TripGuardianStore(appContext)
    /**
     * SupervisorJob keeps one failed network send from cancelling the other sends launched in this
     * scope; IO suits the blocking API calls.
     */
    private val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The initial state is read from the store during construction, so creating the manager
     * touches storage on the calling thread.
     */
    private val _state = MutableStateFlow(store.loadState())
    val state: StateFlow<GuardianState> = _state.asStateFlow()

    /** Most recent valid GPS fix; seeded from the persisted fix on start. */
    @Volatile
    private var lastKnownFix: GpsFrame? = store.loadLastKnownFix()?.let { persisted ->
        GpsFrame(persisted.lat, persisted.lon, 0.0, Double.NaN, persisted.timestampMs)
    }

    /** Time the last known fix was written to the store. */
    @Volatile
    private var lastPersistedFixMs: Long = 0L

    /** Whether the low-battery ping has already been sent in the current discharge cycle. */
    @Volatile
    private var lowBatteryPingSentThisDischarge: Boolean = false

    /**
     * The four-slot buffer lets tryEmit succeed without suspending while collectors lag; with no
     * subscribers, emitted messages are discarded because there is no replay.
     */
    private val _spokenEvents = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val spokenEvents: SharedFlow<String> = _spokenEvents.asSharedFlow()

    // ─── Trip Guardian toggle ─────────────────────────────────────────────────

    /** Returns the sign-off copy for the current mode, or the pause copy when disabling. */
    fun setTripGuardianEnabled(enabled: Boolean): String {
        // Enabling works like a check-in: the deadline is computed from now using the current mode
        // and anchor time. The status depends on connectivity at this moment.
        return if (enabled) {
            val cur = _state.value
            val now = System.currentTimeMillis()
            val newDeadline = GuardianDeadlineCalculator.computeNextDeadlineMs(now, cur.mode, cur.anchorHour, cur.anchorMinute)
            val graceExpires = GuardianDeadlineCalculator.computeGraceExpiresMs(newDeadline)
            val newState = cur.copy(
                toggles = cur.toggles.copy(tripGuardianEnabled = true),
                status = if (isOnlineNow()) GuardianStatus.ACTIVE else GuardianStatus.QUEUED_OFFLINE,
                lastCheckInUtcMs = now,
                deadlineUtcMs = newDeadline,
                graceExpiresUtcMs = graceExpires,
                lastTrigger = "ENABLED",
            )
            // A null fix makes persistAndSchedule fall back to the cached or persisted fix. A null
            // destination makes the heartbeat derive one from expectedReturnNote.
            persistAndSchedule(newState, null, "Touring Rig", null)
            newState.mode.hitchSignOff()
        } else {
            // Disabling delegates entirely to pauseGuardian and returns its copy.
            pauseGuardian()
        }
    }

    fun setCampMateEnabled(enabled: Boolean) {
        // Only the toggle is saved; alarms, deadline and server are untouched.
        updateAndSave { cur ->
            cur.copy(toggles = cur.toggles.copy(campMateEnabled = enabled))
        }
    }

    fun setUhfCampYarnEnabled(enabled: Boolean) {
        updateAndSave { cur ->
            cur.copy(toggles = cur.toggles.copy(uhfCampYarnEnabled = enabled))
        }
    }

    fun setBushTelegraphEnabled(enabled: Boolean) {
        updateAndSave { cur ->
            cur.copy(toggles = cur.toggles.copy(bushTelegraphEnabled = enabled))
        }
    }

    /** Turns Guardian off, cancels alarms and tells the server (or queues the pause). Returns copy for UI/TTS. */
    fun pauseGuardian(): String {
        // Read before the state is replaced, so the pause-or-clear decision below uses the
        // verification flag as it stood on entry.
        val currentContactVerified = _state.value.contactVerified
        val newState = _state.value.copy(
            toggles = _state.value.toggles.copy(tripGuardianEnabled = false),
            status = GuardianStatus.OFF,
            deadlineUtcMs = 0L,
            graceExpiresUtcMs = 0L,
            temporarySafeZone = null,
            pendingSyncCount = 0,
            lastTrigger = "PAUSED",
            expectedBlackspotArmed = false,
        )
        // Deadline and grace are zeroed, the temporary zone is dropped and pendingSyncCount is
        // reset, because any queued heartbeat is superseded by the pause or cleared below.
        _state.value = newState
        store.saveState(newState)
        TripGuardianAlarmScheduler.cancelAllAlarms(appContext)
        // Only a verified contact gets a pause sent or queued; otherwise any queued action is
        // cleared, so the offline worker has nothing to replay.
        if (currentContactVerified) dispatchOrQueuePause() else store.clearQueuedAction()
        return "Fair enough. Guardian's taking a break."
    }

    // ─── Snooze here until I leave ────────────────────────────────────────────

    /** Sets a temporary safe zone at the given point; deadline checks pause until the rider leaves it. */
    fun snoozeHereUntilILeave(lat: Double, lon: Double): String {
        val cur = _state.value
        // The point goes into temporarySafeZone, not homeBase, so onLocationTick checks it before
        // the home base and drops it on exit.
        val zone = SafeZonePoint(name = "Temporary Safe Zone", lat = lat, lon = lon, isTemporary = true)
        // The toggle is forced on even if it was off, so onLocationTick keeps watching the zone.
        // SNOOZED_SAFE_ZONE also stops persistAndSchedule from scheduling alarms until rearm.
        val newState = cur.copy(
            toggles = cur.toggles.copy(tripGuardianEnabled = true), // keep on, snooze is pause
            status = GuardianStatus.SNOOZED_SAFE_ZONE,
            temporarySafeZone = zone,
            pendingSyncCount = 0,
            lastTrigger = "SAFE_ZONE_TEMPORARY",
            expectedBlackspotArmed = false,
        )
        _state.value = newState
        store.saveState(newState)
        TripGuardianAlarmScheduler.cancelAllAlarms(appContext)
        if (cur.contactVerified) dispatchOrQueuePause() else store.clearQueuedAction()
        return "Safe zone set — I'll wake Guardian back up when you roll out."
    }

    // ─── Safe zone autosnooze ─────────────────────────────────────────────────

    fun setSafeZoneAutoSnoozeEnabled(enabled: Boolean) {
        updateAndSave { cur -> cur.copy(safeZoneAutoSnoozeEnabled = enabled) }
    }

    // ─── Extend 2h ────────────────────────────────────────────────────────────

    /** Pushes the deadline two hours past now (or past the current deadline, whichever is later). */
    fun extendTwoHours() {
        val cur = _state.value
        // No-op while the toggle is off; a snoozed or overdue Guardian can still be extended.
        if (!cur.toggles.tripGuardianEnabled) return
        val twoH = 2 * 60 * 60 * 1000L
        // Example: at 10:00 with a deadline of 11:00 the new deadline is 13:00; with an overdue
        // deadline of 09:00 it becomes 12:00, counted from now.
        val baseNewDeadline = Math.max(System.currentTimeMillis(), cur.deadlineUtcMs) + twoH
        val newState = cur.copy(
            status = if (isOnlineNow()) GuardianStatus.ACTIVE else GuardianStatus.QUEUED_OFFLINE,
            deadlineUtcMs = baseNewDeadline,
            graceExpiresUtcMs = GuardianDeadlineCalculator.computeGraceExpiresMs(baseNewDeadline),
            lastTrigger = "EXTEND_2H",
        )
        // Goes through persistAndSchedule so the alarms move to the new deadline and a heartbeat
        // carries it when possible.
        persistAndSchedule(newState, null, "Touring Rig", null)
    }

    // ─── Overdue ──────────────────────────────────────────────────────────────

    /** Moves an active Guardian into OVERDUE_GRACE; no-op when Guardian is off. */
    fun enterOverdueGrace() {
        // Only the status changes; the deadline, alarms and server are left as they are.
        updateAndSave { cur ->
            if (!cur.isGuardianOn) return@updateAndSave cur
            cur.copy(status = GuardianStatus.OVERDUE_GRACE)
        }
    }

    // ─── Location ─────────────────────────────────────────────────────────────

    /** Caches valid fixes and drives safe zone snooze / rearm transitions. */
    fun onLocationTick(lat: Double, lon: Double) {
        // NaN, infinite and exactly (0,0) coordinates are treated as no fix. Valid fixes are
        // cached even while Guardian is off.
        if (lat.isFinite() && lon.isFinite() && !(lat == 0.0 && lon == 0.0)) {
            val now = System.currentTimeMillis()
            val previousFix = lastKnownFix
            // The cached frame is stamped with the wall clock at this tick, not a time from the
            // GPS hardware.
            lastKnownFix = GpsFrame(lat, lon, 0.0, Double.NaN, now)
            // Persist only after 200 m of movement or once a minute.
            if (previousFix == null ||
                GuardianDeadlineCalculator.haversineMeters(previousFix.latitude, previousFix.longitude, lat, lon) >= 200.0 ||
                now - lastPersistedFixMs >= 60_000L
            ) {
                // The one-minute timer restarts only on a write. Example: after 50 m and 30 s
                // nothing is written; at 60 s it is. lastPersistedFixMs starts at 0, so the first
                // valid tick after start always writes.
                lastPersistedFixMs = now
                store.saveLastKnownFix(lat, lon, now)
            }
        }
        // The safe-zone checks below only run for a coordinate that passes the validity test
        // above.
        if (!lat.isFinite() || !lon.isFinite() || (lat == 0.0 && lon == 0.0)) return
        val cur = _state.value
        // Safe-zone logic only runs while the toggle is on and the status is not OFF.
        if (!cur.toggles.tripGuardianEnabled || cur.status == GuardianStatus.OFF) return
        val tempZone = cur.temporarySafeZone
        // A temporary zone takes precedence over the home base; the method returns here whether or
        // not the rider has left it.
        if (tempZone != null) {
            val distance = GuardianDeadlineCalculator.haversineMeters(lat, lon, tempZone.lat, tempZone.lon)
            // Only the justRearmed flag matters for a temporary zone; any other transition the
            // calculator reports is ignored.
            if (GuardianDeadlineCalculator.evaluateSafeZoneTransition(cur.status, distance).justRearmed) {
                // The zone is removed from the base state before rearming, so later ticks fall
                // through to the home-base logic.
                rearmFromSafeZone(cur.copy(temporarySafeZone = null), "TEMP_SAFE_ZONE_EXIT")
            }
            return
        }
        if (!cur.safeZoneAutoSnoozeEnabled) return
        // Home-base autosnooze needs both the setting and a saved home base.
        val home = cur.homeBase ?: return
        val distance = GuardianDeadlineCalculator.haversineMeters(lat, lon, home.lat, home.lon)
        val decision = GuardianDeadlineCalculator.evaluateSafeZoneTransition(cur.status, distance)
        // Nothing happens when the calculator keeps the status unchanged.
        if (decision.nextStatus == cur.status) return
        // Entering home snoozes the way snoozeHereUntilILeave does, but keeps the toggle and home
        // base, cancels alarms, and sends or clears the pause.
        if (decision.justEnteredHome) {
            val newState = cur.copy(
                status = GuardianStatus.SNOOZED_SAFE_ZONE,
                lastTrigger = "SAFE_ZONE_HOME",
            )
            _state.value = newState
            store.saveState(newState)
            TripGuardianAlarmScheduler.cancelAllAlarms(appContext)
            if (cur.contactVerified) dispatchOrQueuePause() else store.clearQueuedAction()
            // The home point's isTemporary flag chooses between the safe-zone and welcome-home
            // wording.
            val message = if (home.isTemporary) {
                "Safe zone set — I'll wake Guardian back up when you roll out."
            } else {
                "Welcome home — I've snoozed Trip Guardian for you."
            }
            // The tryEmit result is ignored, so a message is lost if the buffer is full.
            _spokenEvents.tryEmit(message)
            return
        }
        if (decision.justRearmed) {
            // Rearming from the home base keeps homeBase, which can trigger the snooze again on
            // return.
            rearmFromSafeZone(cur, "SAFE_ZONE_EXIT_REARM")
        }
    }

    // ─── Low battery ──────────────────────────────────────────────────────────

    /** Sends one silent proof-of-life per discharge cycle when the battery gets low. */
    fun onBatteryReading(percent: Int, isCharging: Boolean) {
        val cur = _state.value
        // A snoozed Guardian counts as inactive, so no last-gasp ping is sent from a safe zone.
        val activeGuard = cur.isGuardianOn && cur.status != GuardianStatus.SNOOZED_SAFE_ZONE
        val decision = LowBatteryLastGaspGate.evaluate(
            batteryPercent = percent,
            isCharging = isCharging,
            guardianActive = activeGuard,
            isOnline = isOnlineNow(),
            alreadySentThisDischarge = lowBatteryPingSentThisDischarge,
        )
        // The flag is overwritten on every reading, whether or not a ping fires, so
        // LowBatteryLastGaspGate alone decides when it is set and reset.
        lowBatteryPingSentThisDischarge = decision.nextAlreadySentFlag
        if (!decision.shouldFireLastGasp) return
        // Uses the cached fix; recordSilentProofOfLife still drops the ping if Guardian is off or
        // snoozed.
        val pingFix = lastKnownFix
        recordSilentProofOfLife("LOW_BATTERY_12PCT", pingFix)
    }

    // ─── Route blackspot ──────────────────────────────────────────────────────

    /** Returns a spoken warning when a long dead zone lies ahead, or null; arms the expected-blackspot flag. */
    fun evaluateRouteBlackspotLookahead(upcomingDeadZoneKm: Double): String? {
        val now = System.currentTimeMillis()
        // When the lookahead returns no warning, state is left unchanged and null is returned.
        val warning = GuardianCoverageLookahead.evaluateRouteDeadZone(upcomingDeadZoneKm, _state.value, now)
            ?: return null
        // The armed flag rides on the next heartbeat as expectedStruck; persistAndSchedule then
        // stores it as false.
        updateAndSave { cur -> cur.copy(lastBlackspotPromptMs = now, expectedBlackspotArmed = true) }
        _spokenEvents.tryEmit(warning)
        return warning
    }

    // ─── Check-in (MANUAL) ───────────────────────────────────────────────────

    /** Records a check-in and reschedules the deadline. Returns the user-facing message. */
    fun recordManualCheckIn(
        mode: GuardianMode = _state.value.mode,
        expectedReturnNote: String = _state.value.expectedReturnNote,
        fix: GpsFrame? = null,
        rigSummary: String = "Touring Rig",
        activeDestination: String? = null,
        primaryCorridor: String? = null,
        trigger: String = "MANUAL",
    ): String {
        // The default arguments read _state.value when the call is made, so omitting mode or note
        // keeps the current values.
        val now = System.currentTimeMillis()
        val curState = _state.value
        val deadline = GuardianDeadlineCalculator.computeNextDeadlineMs(now, mode, curState.anchorHour, curState.anchorMinute)
        val graceExpires = GuardianDeadlineCalculator.computeGraceExpiresMs(deadline)
        val onlineNow = isOnlineNow()
        // A check-in forces the toggle on, clears any temporary safe zone and sets
        // pendingSyncCount to 1 when offline.
        val newState = curState.copy(
            toggles = curState.toggles.copy(tripGuardianEnabled = true),
            status = if (onlineNow) GuardianStatus.ACTIVE else GuardianStatus.QUEUED_OFFLINE,
            mode = mode,
            lastCheckInUtcMs = now,
            deadlineUtcMs = deadline,
            graceExpiresUtcMs = graceExpires,
            expectedReturnNote = expectedReturnNote.trim(),
            temporarySafeZone = null,
            pendingSyncCount = if (onlineNow) 0 else 1,
            lastTrigger = trigger,
        )
        // Same precedence as persistAndSchedule: the live fix, then the in-memory cache, then the
        // stored fix.
        val effectiveFix = resolveEffectiveFix(fix, lastKnownFix, store.loadLastKnownFix())
        // With a verified contact, never send a check-in without coordinates.
        if (curState.contactVerified && effectiveFix == null) {
            // Returns before anything is saved, so the deadline, alarms and state stay as they
            // were and no heartbeat is sent.
            return WAITING_FOR_GPS_SYNC_MESSAGE
        }
        // The resolved fix is passed on, so resolving again inside persistAndSchedule returns the
        // same frame.
        persistAndSchedule(newState, effectiveFix, rigSummary,
            GuardianDeadlineCalculator.formatPlannedDestination(activeDestination, primaryCorridor, expectedReturnNote))
        return mode.hitchSignOff()
    }

    /** Silent check-in; ignored when Guardian is off or snoozed. */
    fun recordSilentProofOfLife(trigger: String, fix: GpsFrame? = null) {
        val cur = _state.value
        // OFF, a disabled toggle or a safe-zone snooze all make the silent check-in a no-op.
        if (!cur.toggles.tripGuardianEnabled || cur.status == GuardianStatus.OFF || cur.status == GuardianStatus.SNOOZED_SAFE_ZONE) return
        val now = System.currentTimeMillis()
        // The mode is unchanged; only the deadline, grace and status are refreshed from now.
        val deadline = GuardianDeadlineCalculator.computeNextDeadlineMs(now, cur.mode, cur.anchorHour, cur.anchorMinute)
        val graceExpires = GuardianDeadlineCalculator.computeGraceExpiresMs(deadline)
        val onlineNow = isOnlineNow()
        val newState = cur.copy(
            status = if (onlineNow) GuardianStatus.ACTIVE else GuardianStatus.QUEUED_OFFLINE,
            lastCheckInUtcMs = now,
            deadlineUtcMs = deadline,
            graceExpiresUtcMs = graceExpires,
            pendingSyncCount = if (onlineNow) 0 else 1,
            lastTrigger = trigger,
        )
        persistAndSchedule(newState, fix, "Touring Rig", null)
    }

    // ─── Expected return + Identity ───────────────────────────────────────────

    fun updateExpectedReturnNote(note: String) {
        // Stored trimmed, matching how recordManualCheckIn stores the note.
        updateAndSave { cur -> cur.copy(expectedReturnNote = note.trim()) }
    }

    fun updateIceProfile(profile: IceMedicalProfile, rigSummary: String = "") {
        val existing = _state.value.iceProfile
        // On the first profile with medical or contact info, turn the lock screen shortcut on.
        val clampedProfile = if (!existing.hasAnyMedicalOrContactInfo && profile.hasAnyMedicalOrContactInfo && !profile.showOnLockScreen) {
            profile.copy(showOnLockScreen = true)
        } else profile
        updateAndSave { cur -> cur.copy(iceProfile = clampedProfile) }
        // The notification is synced with the adjusted profile, so it matches what was stored.
        TripGuardianAlarmScheduler.syncIceLockScreenNotification(appContext, clampedProfile, rigSummary)
    }

    fun setIceLockScreenShortcutEnabled(enabled: Boolean, rigSummary: String = "") {
        val cur = _state.value
        // Only the lock-screen flag changes; the rest of the profile is copied from the state read
        // here.
        val newProfile = cur.iceProfile.copy(showOnLockScreen = enabled)
        updateAndSave { it.copy(iceProfile = newProfile) }
        TripGuardianAlarmScheduler.syncIceLockScreenNotification(appContext, newProfile, rigSummary)
    }

    // ─── Contact Verification ─────────────────────────────────────────────────

    suspend fun requestContactVerification(
        travellerName: String,
        contactName: String,
        contactEmail: String,
    ): GuardianApiResult {
        // The device id and secret are created on first use and reused for every API call.
        val deviceId = store.getOrCreateDeviceId()
        val deviceSecret = store.getOrCreateDeviceSecret()
        val result = apiClient.verifyContact(deviceId, deviceSecret, travellerName, contactName, contactEmail)
        // On success the contact becomes pending and unverified, which stops heartbeats in
        // persistAndSchedule until the code is confirmed. A blank traveller name keeps the stored
        // name, and the email is stored lowercased.
        if (result.ok) {
            updateAndSave { cur ->
                cur.copy(
                    contactVerified = false,
                    verificationPending = true,
                    iceProfile = cur.iceProfile.copy(
                        fullName = travellerName.trim().ifBlank { cur.iceProfile.fullName },
                        emergencyContactName = contactName.trim(),
                        emergencyContactEmail = contactEmail.trim().lowercase(),
                    )
                )
            }
        }
        // The API result is returned whether or not it succeeded; state changes only on success.
        return result
    }

    suspend fun confirmContactCode(code: String): GuardianApiResult {
        val deviceId = store.getOrCreateDeviceId()
        val deviceSecret = store.getOrCreateDeviceSecret()
        val result = apiClient.confirmContact(deviceId, deviceSecret, code)
        if (result.ok) {
            // From here on, persistAndSchedule sends heartbeats whenever a fix is available.
            updateAndSave { it.copy(contactVerified = true, verificationPending = false) }
        }
        return result
    }

    suspend fun sendTestAlert(): GuardianApiResult {
        val deviceId = store.getOrCreateDeviceId()
        val deviceSecret = store.getOrCreateDeviceSecret()
        // A test alert changes no state.
        return apiClient.sendTestAlert(deviceId, deviceSecret)
    }

    // ─── Map Stuff ────────────────────────────────────────────────────────────

    fun updateHomeBase(point: SafeZonePoint) {
        // The new home base takes effect on the next location tick, and only when autosnooze is
        // enabled.
        updateAndSave { cur -> cur.copy(homeBase = point) }
    }

    // ─── Flush hook ───────────────────────────────────────────────────────────

    fun onOfflineQueueFlushed() {
        // The queued action is cleared first. QUEUED_OFFLINE returns to ACTIVE, while other
        // statuses such as a snooze are kept.
        store.clearQueuedAction()
        updateAndSave { cur ->
            if (cur.status == GuardianStatus.QUEUED_OFFLINE) {
                cur.copy(status = GuardianStatus.ACTIVE, pendingSyncCount = 0)
            } else cur.copy(pendingSyncCount = 0)
        }
    }

    // ─── Private ─────────────────────────────────────────────────────────────

    companion object {
        const val WAITING_FOR_GPS_SYNC_MESSAGE =
            "Waiting for GPS lock — check-in not synced yet. Step outside or try again in a moment."

        /** Picks the first valid fix: live, then cached, then persisted; null if none is usable. */
        fun resolveEffectiveFix(
            liveFix: GpsFrame?,
            cachedFix: GpsFrame?,
            persistedFix: PersistedGpsFix?,
        ): GpsFrame? {
            // Uses the same validity rule as onLocationTick: finite coordinates, and not exactly
            // (0,0).
            fun validOrNull(frame: GpsFrame?): GpsFrame? =
                if (frame != null && frame.latitude.isFinite() && frame.longitude.isFinite() &&
                    !(frame.latitude == 0.0 && frame.longitude == 0.0)
                ) frame else null

            // Example: a live fix at (0,0) is rejected, a null cache is skipped, and a valid
            // persisted fix is returned.
            validOrNull(liveFix)?.let { return it }
            validOrNull(cachedFix)?.let { return it }
            // The persisted fix has a different type, so it is checked separately and rebuilt as a
            // frame the same way the cache is seeded at startup.
            persistedFix ?: return null
            if (!persistedFix.lat.isFinite() || !persistedFix.lon.isFinite() || (persistedFix.lat == 0.0 && persistedFix.lon == 0.0)) return null
            return GpsFrame(persistedFix.lat, persistedFix.lon, 0.0, Double.NaN, persistedFix.timestampMs)
        }
    }

    private fun rearmFromSafeZone(base: GuardianState, trigger: String) {
        val now = System.currentTimeMillis()
        // Rearming acts as a fresh check-in: the deadline is computed from now and
        // lastCheckInUtcMs is set to now.
        val deadline = GuardianDeadlineCalculator.computeNextDeadlineMs(now, base.mode, base.anchorHour, base.anchorMinute)
        val newState = base.copy(
            status = if (isOnlineNow()) GuardianStatus.ACTIVE else GuardianStatus.QUEUED_OFFLINE,
            lastCheckInUtcMs = now,
            deadlineUtcMs = deadline,
            graceExpiresUtcMs = GuardianDeadlineCalculator.computeGraceExpiresMs(deadline),
            lastTrigger = trigger,
        )
        // No fix is passed, so the heartbeat uses the cached or persisted position.
        persistAndSchedule(newState, null, "Touring Rig", null)
    }

    /**
     * Sends the pause to the server, or queues it when offline.
     * Network errors and 5xx are queued for a later flush; other 4xx responses are dropped.
     */
    private fun dispatchOrQueuePause() {
        val deviceId = store.getOrCreateDeviceId()
        val deviceSecret = store.getOrCreateDeviceSecret()
        val json = GuardianApiClient.buildDeviceOnlyJson(deviceId)
        // When offline, the PAUSE JSON is stored and the sync worker is enqueued to replay it
        // later.
        if (!isOnlineNow()) {
            store.queueAction("PAUSE", json)
            TripGuardianAlarmScheduler.enqueueOfflineSyncWorker(appContext)
            return
        }
        // Returns before the send finishes; the queue is updated from the IO scope once the result
        // arrives.
        syncScope.launch {
            val result = apiClient.sendPauseJson(deviceSecret, json)
            if (result.ok) {
                store.clearQueuedAction()
            } else if (result.statusCode !in 400..499) {
                // Transient (network 0 / 5xx) → queue for flush.
                store.queueAction("PAUSE", json)
                // The offline worker is enqueued so the queued pause is replayed later.
                TripGuardianAlarmScheduler.enqueueOfflineSyncWorker(appContext)
            } else {
                // Permanent client error: drop instead of replaying.
                store.clearQueuedAction()
            }
        }
    }

    private fun persistAndSchedule(
        updated: GuardianState,
        fix: GpsFrame?,
        rigSummary: String,
        destination: String?,
    ) {
        // Precedence is the given fix, then lastKnownFix, then the stored fix.
        val effectiveFix = resolveEffectiveFix(fix, lastKnownFix, store.loadLastKnownFix())
        if (effectiveFix != null) {
            // The cache and store are refreshed with the chosen fix and its own timestamp.
            lastKnownFix = effectiveFix
            store.saveLastKnownFix(effectiveFix.latitude, effectiveFix.longitude, effectiveFix.timestamp)
        }
        // The expected-blackspot flag is sent once with this heartbeat, then cleared.
        val stateToStore = if (updated.expectedBlackspotArmed) {
            // The stored copy has the flag cleared, while updated keeps the armed value for the
            // payload's expectedStruck below.
            updated.copy(expectedBlackspotArmed = false)
        } else updated

        // State is published and saved before any network work, so a failed send never rolls it
        // back.
        _state.value = stateToStore
        store.saveState(stateToStore)

        // Re-schedule alarms
        if (stateToStore.isGuardianOn && stateToStore.status != GuardianStatus.SNOOZED_SAFE_ZONE) {
            // Alarms are only scheduled for an on, unsnoozed Guardian; otherwise existing alarms
            // stay untouched, and snooze paths cancel them themselves.
            TripGuardianAlarmScheduler.scheduleEscalationAlarms(appContext, stateToStore.deadlineUtcMs)
        }

        // Without a verified contact or a usable fix no heartbeat is built, but the state and
        // alarms above are already saved.
        if (!stateToStore.contactVerified || effectiveFix == null) return
        if (!effectiveFix.latitude.isFinite() || !effectiveFix.longitude.isFinite()) return

        val deviceId = store.getOrCreateDeviceId()
        val deviceSecret = store.getOrCreateDeviceSecret()

        // The destination falls back to the expected-return note when the caller gave none, and
        // the deadline is sent as ISO UTC.
        val json = GuardianApiClient.buildHeartbeatJson(
            deviceId = deviceId,
            lat = effectiveFix.latitude,
            lon = effectiveFix.longitude,
            accuracyM = effectiveFix.accuracyMeters.toInt(),
            nearestPlace = null,
            plannedDestination = destination
                ?: GuardianDeadlineCalculator.formatPlannedDestination(null, null, stateToStore.expectedReturnNote),
            rigSummary = rigSummary,
            iceSummary = stateToStore.iceProfile.toCompactSummary(),
            windowHours = stateToStore.mode.hours,
            deadlineUtc = GuardianHeartbeatPayload.isoUtc(stateToStore.deadlineUtcMs),
            expectedBlackspot = updated.expectedBlackspotArmed,
            trigger = stateToStore.lastTrigger,
        )

        if (!isOnlineNow()) {
            // Offline: queue the heartbeat for the sync worker to replay later.
            store.queueAction("HEARTBEAT", json)
            // pendingSyncCount is set to 1, not incremented, because the store holds a single
            // queued action.
            updateAndSave { it.copy(status = GuardianStatus.QUEUED_OFFLINE, pendingSyncCount = 1) }
            TripGuardianAlarmScheduler.enqueueOfflineSyncWorker(appContext)
            return
        }

        // The send runs later on the IO scope and may update status after calls made since then.
        syncScope.launch {
            val result = apiClient.sendHeartbeatJson(deviceSecret, json)
            if (result.ok) {
                store.clearQueuedAction()
                // Success clears the queue and leaves QUEUED_OFFLINE; other statuses only have
                // their pending count reset.
                updateAndSave { cur ->
                    if (cur.status == GuardianStatus.QUEUED_OFFLINE) {
                        cur.copy(status = GuardianStatus.ACTIVE, pendingSyncCount = 0)
                    } else cur.copy(pendingSyncCount = 0)
                }
            } else if (result.statusCode !in 400..499) {
                // Transient (network 0 / 5xx) → queue for flush.
                val latest = _state.value
                // A pause or snooze made since this send started keeps its own queued action.
                if (latest.status == GuardianStatus.OFF || latest.status == GuardianStatus.SNOOZED_SAFE_ZONE) return@launch
                store.queueAction("HEARTBEAT", json)
                // A 4xx response reaches neither branch, so the state and queue are left as they
                // are.
                updateAndSave { it.copy(status = GuardianStatus.QUEUED_OFFLINE, pendingSyncCount = 1) }
                TripGuardianAlarmScheduler.enqueueOfflineSyncWorker(appContext)
            }
        }
    }

    /**
     * The transform can run more than once, so it must only derive from its argument. The store is
     * written on every attempt, including ones that lose the race.
     */
    private fun updateAndSave(transform: (GuardianState) -> GuardianState) {
        // Compare-and-set loop so concurrent read-modify-write updates are not lost.
        while (true) {
            val old = _state.value
            val updated = transform(old)
            store.saveState(updated)
            // If another writer changed the value since it was read, the loop retries using the
            // new value.
            if (_state.compareAndSet(old, updated)) return
        }
    }

    private fun isOnlineNow(): Boolean {
        // A missing connectivity service or no active network counts as offline.
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        // Online means the active network reports the INTERNET capability.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
