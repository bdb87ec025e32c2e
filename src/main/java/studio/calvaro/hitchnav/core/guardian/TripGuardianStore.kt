/*
 * Keeps the trip guardian's persistent data in one private SharedPreferences file: feature
 * toggles, check-in status and timing, safe zones, the ICE medical profile, a one-slot offline
 * action queue, the last GPS fix and a lazily created device id and secret. loadState rebuilds a
 * GuardianState from individual keys with defaults, and saveState writes the same keys back in one
 * editor, so the two must stay matched key for key. Coordinates are stored as raw double bits,
 * with NaN meaning absent. All writes use apply, so later reads through the same prefs see the new
 * values at once while the disk write happens in the background.
 */
package studio.calvaro.hitchnav.core.guardian

import android.content.Context
import java.security.SecureRandom
import java.util.UUID

class TripGuardianStore(context: Context) {
    /**
     * The application context is used, so the store holds no reference to whatever shorter-lived
     * context the caller passed in.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A missing or blank stored id is replaced by a fresh random UUID; after that, the same id is
     * returned on every call and across restarts.
     */
    fun getOrCreateDeviceId(): String {
        val existing = prefs.getString(KEY_DEVICE_ID, null)
        if (!existing.isNullOrBlank()) return existing
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }

    fun getOrCreateDeviceSecret(): String {
        val existing = prefs.getString(KEY_DEVICE_SECRET, null)
        // A stored secret is reused only if it is non-blank and at least 32 characters long;
        // anything shorter is discarded and regenerated.
        if (!existing.isNullOrBlank() && existing.length >= 32) return existing
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        // Each of the 16 random bytes becomes two lowercase hex digits, giving exactly the 32
        // characters the length check above accepts; for example a byte of -1 formats as "ff".
        val secret = bytes.joinToString("") { b -> "%02x".format(b) }
        prefs.edit().putString(KEY_DEVICE_SECRET, secret).apply()
        return secret
    }

    /**
     * When a key is absent, the defaults are all modules off, status "OFF", mode "DAILY_ANCHORED",
     * anchor 20:00, all timestamps 0 and safe-zone auto-snooze on.
     */
    fun loadState(): GuardianState {
        val toggles = GuardianModuleToggles(
            tripGuardianEnabled = prefs.getBoolean(KEY_TOGGLE_GUARDIAN, false),
            campMateEnabled = prefs.getBoolean(KEY_TOGGLE_CAMPMATE, false),
            uhfCampYarnEnabled = prefs.getBoolean(KEY_TOGGLE_UHF, false),
            bushTelegraphEnabled = prefs.getBoolean(KEY_TOGGLE_TELEGRAPH, false)
        )
        // Coordinates are stored as raw double bits; NaN marks an unset point.
        val homeLat = Double.fromBits(prefs.getLong(KEY_HOME_LAT, Double.NaN.toRawBits()))
        val homeLon = Double.fromBits(prefs.getLong(KEY_HOME_LON, Double.NaN.toRawBits()))
        // A home base exists only when both coordinates are finite, so the NaN bits that saveState
        // writes for a null home read back as null here.
        val home = if (homeLat.isFinite() && homeLon.isFinite()) {
            // A blank stored name, including the empty string saved when home was null, falls back
            // to "Home Base". The trailing false is the temporary flag.
            SafeZonePoint(prefs.getString(KEY_HOME_NAME, "Home Base").orEmpty().ifBlank { "Home Base" }, homeLat, homeLon, false)
        } else null
        val tempLat = Double.fromBits(prefs.getLong(KEY_TEMP_ZONE_LAT, Double.NaN.toRawBits()))
        val tempLon = Double.fromBits(prefs.getLong(KEY_TEMP_ZONE_LON, Double.NaN.toRawBits()))
        // The temporary zone's name is not persisted, so it always comes back with this fixed
        // label and temporary = true.
        val temp = if (tempLat.isFinite() && tempLon.isFinite()) SafeZonePoint("Temporary Safe Zone", tempLat, tempLon, isTemporary = true) else null
        val ice = IceMedicalProfile(
            fullName = prefs.getString(KEY_ICE_NAME, "").orEmpty(),
            yearOfBirth = prefs.getString(KEY_ICE_YOB, "").orEmpty(),
            bloodType = prefs.getString(KEY_ICE_BLOOD, "").orEmpty(),
            conditions = prefs.getString(KEY_ICE_CONDITIONS, "").orEmpty(),
            medications = prefs.getString(KEY_ICE_MEDS, "").orEmpty(),
            onBloodThinners = prefs.getBoolean(KEY_ICE_THINNERS, false),
            allergies = prefs.getString(KEY_ICE_ALLERGIES, "").orEmpty(),
            emergencyContactName = prefs.getString(KEY_ICE_CONTACT_NAME, "").orEmpty(),
            emergencyContactPhone = prefs.getString(KEY_ICE_CONTACT_PHONE, "").orEmpty(),
            emergencyContactEmail = prefs.getString(KEY_ICE_CONTACT_EMAIL, "").orEmpty(),
            showOnLockScreen = prefs.getBoolean(KEY_ICE_LOCKSCREEN, false)
        )
        // pendingSyncCount (0 or 1) is derived from whether any non-blank payload sits in the queue slot,
        // whatever its action type; it is not stored as its own key.
        return GuardianState(
            toggles = toggles,
            status = GuardianStatus.fromNameOrDefault(prefs.getString(KEY_STATUS, "OFF")),
            mode = GuardianMode.fromNameOrDefault(prefs.getString(KEY_MODE, "DAILY_ANCHORED")),
            anchorHour = prefs.getInt(KEY_ANCHOR_HOUR, 20),
            anchorMinute = prefs.getInt(KEY_ANCHOR_MINUTE, 0),
            lastCheckInUtcMs = prefs.getLong(KEY_LAST_CHECKIN, 0L),
            deadlineUtcMs = prefs.getLong(KEY_DEADLINE, 0L),
            graceExpiresUtcMs = prefs.getLong(KEY_GRACE, 0L),
            expectedReturnNote = prefs.getString(KEY_RETURN_NOTE, "").orEmpty(),
            safeZoneAutoSnoozeEnabled = prefs.getBoolean(KEY_SAFE_ZONE_ENABLED, true),
            homeBase = home,
            temporarySafeZone = temp,
            lastBlackspotPromptMs = prefs.getLong(KEY_BLACKSPOT_PROMPT, 0L),
            pendingSyncCount = if (prefs.getString(KEY_QUEUED_HEARTBEAT, null).isNullOrBlank()) 0 else 1,
            lastTrigger = prefs.getString(KEY_LAST_TRIGGER, "MANUAL").orEmpty(),
            contactVerified = prefs.getBoolean(KEY_CONTACT_VERIFIED, false),
            verificationPending = prefs.getBoolean(KEY_VERIFICATION_PENDING, false),
            expectedBlackspotArmed = prefs.getBoolean(KEY_EXPECTED_BLACKSPOT, false),
            iceProfile = ice
        )
    }

    /**
     * Every field goes into one editor, so a reader never sees half of an update. A null home base
     * or temporary zone is written as NaN bits, which loadState turns back into null. The device
     * id, secret, queued action and last fix are left untouched.
     */
    fun saveState(state: GuardianState) {
        prefs.edit()
            .putBoolean(KEY_TOGGLE_GUARDIAN, state.toggles.tripGuardianEnabled)
            .putBoolean(KEY_TOGGLE_CAMPMATE, state.toggles.campMateEnabled)
            .putBoolean(KEY_TOGGLE_UHF, state.toggles.uhfCampYarnEnabled)
            .putBoolean(KEY_TOGGLE_TELEGRAPH, state.toggles.bushTelegraphEnabled)
            .putString(KEY_STATUS, state.status.name)
            .putString(KEY_MODE, state.mode.name)
            .putInt(KEY_ANCHOR_HOUR, state.anchorHour)
            .putInt(KEY_ANCHOR_MINUTE, state.anchorMinute)
            .putLong(KEY_LAST_CHECKIN, state.lastCheckInUtcMs)
            .putLong(KEY_DEADLINE, state.deadlineUtcMs)
            .putLong(KEY_GRACE, state.graceExpiresUtcMs)
            .putString(KEY_RETURN_NOTE, state.expectedReturnNote)
            .putBoolean(KEY_SAFE_ZONE_ENABLED, state.safeZoneAutoSnoozeEnabled)
            .putLong(KEY_HOME_LAT, (state.homeBase?.lat ?: Double.NaN).toRawBits())
            .putLong(KEY_HOME_LON, (state.homeBase?.lon ?: Double.NaN).toRawBits())
            .putString(KEY_HOME_NAME, state.homeBase?.name.orEmpty())
            .putLong(KEY_TEMP_ZONE_LAT, (state.temporarySafeZone?.lat ?: Double.NaN).toRawBits())
            .putLong(KEY_TEMP_ZONE_LON, (state.temporarySafeZone?.lon ?: Double.NaN).toRawBits())
            .putLong(KEY_BLACKSPOT_PROMPT, state.lastBlackspotPromptMs)
            .putString(KEY_LAST_TRIGGER, state.lastTrigger)
            .putBoolean(KEY_CONTACT_VERIFIED, state.contactVerified)
            .putBoolean(KEY_VERIFICATION_PENDING, state.verificationPending)
            .putBoolean(KEY_EXPECTED_BLACKSPOT, state.expectedBlackspotArmed)
            .putString(KEY_ICE_NAME, state.iceProfile.fullName)
            .putString(KEY_ICE_YOB, state.iceProfile.yearOfBirth)
            .putString(KEY_ICE_BLOOD, state.iceProfile.bloodType)
            .putString(KEY_ICE_CONDITIONS, state.iceProfile.conditions)
            .putString(KEY_ICE_MEDS, state.iceProfile.medications)
            .putBoolean(KEY_ICE_THINNERS, state.iceProfile.onBloodThinners)
            .putString(KEY_ICE_ALLERGIES, state.iceProfile.allergies)
            .putString(KEY_ICE_CONTACT_NAME, state.iceProfile.emergencyContactName)
            .putString(KEY_ICE_CONTACT_PHONE, state.iceProfile.emergencyContactPhone)
            .putString(KEY_ICE_CONTACT_EMAIL, state.iceProfile.emergencyContactEmail)
            .putBoolean(KEY_ICE_LOCKSCREEN, state.iceProfile.showOnLockScreen)
            .apply()
    }

    /**
     * There is one queue slot, so a new call overwrites any action still waiting. The type and the
     * payload are written together so they stay paired.
     */
    fun queueAction(actionType: String, payloadJson: String) {
        prefs.edit()
            .putString(KEY_QUEUED_ACTION_TYPE, actionType)
            .putString(KEY_QUEUED_HEARTBEAT, payloadJson)
            .apply()
    }

    /**
     * Reading leaves the action in place; it stays queued until clearQueuedAction is called.
     */
    fun peekQueuedAction(): QueuedGuardianAction? {
        // A missing or blank payload counts as an empty queue, even if a type key is still
        // present.
        val payload = prefs.getString(KEY_QUEUED_HEARTBEAT, null)?.takeIf { it.isNotBlank() } ?: return null
        // A payload stored without a type is treated as ACTION_HEARTBEAT.
        return QueuedGuardianAction(prefs.getString(KEY_QUEUED_ACTION_TYPE, ACTION_HEARTBEAT) ?: ACTION_HEARTBEAT, payload)
    }

    /**
     * Both keys are removed together, so peekQueuedAction returns null and loadState reports
     * pendingSyncCount 0 afterwards.
     */
    fun clearQueuedAction() {
        prefs.edit().remove(KEY_QUEUED_ACTION_TYPE).remove(KEY_QUEUED_HEARTBEAT).apply()
    }

    /**
     * The timestamp defaults to the wall-clock time of the call, not the time the fix was taken.
     */
    fun saveLastKnownFix(lat: Double, lon: Double, timestampMs: Long = System.currentTimeMillis()) {
        // NaN or infinite values and the exact point (0.0, 0.0) are ignored as non-fixes, and the
        // previously saved fix is kept.
        if (!lat.isFinite() || !lon.isFinite() || (lat == 0.0 && lon == 0.0)) return
        prefs.edit()
            .putLong(KEY_LAST_FIX_LAT, lat.toRawBits())
            .putLong(KEY_LAST_FIX_LON, lon.toRawBits())
            .putLong(KEY_LAST_FIX_TS, timestampMs)
            .apply()
    }

    fun loadLastKnownFix(): PersistedGpsFix? {
        val lat = Double.fromBits(prefs.getLong(KEY_LAST_FIX_LAT, Double.NaN.toRawBits()))
        val lon = Double.fromBits(prefs.getLong(KEY_LAST_FIX_LON, Double.NaN.toRawBits()))
        val ts = prefs.getLong(KEY_LAST_FIX_TS, 0L)
        // The same rule as saveLastKnownFix applies, so a cleared or never-written fix (NaN bits)
        // yields null rather than a point at 0,0.
        return if (lat.isFinite() && lon.isFinite() && !(lat == 0.0 && lon == 0.0)) {
            PersistedGpsFix(lat = lat, lon = lon, timestampMs = ts)
        } else null
    }

    /**
     * The public constants let other code refer to action types and stored keys; the private ones
     * are used only inside this store.
     */
    companion object {
        const val ACTION_HEARTBEAT = "HEARTBEAT"
        const val ACTION_PAUSE = "PAUSE"

        /**
         * Renaming this file name or any key below leaves values already on the device under the
         * old name, where nothing reads them.
         */
        private const val PREFS_NAME = "hitchnav_trip_guardian"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_DEVICE_SECRET = "device_secret"
        private const val KEY_QUEUED_ACTION_TYPE = "queued_action_type"
        const val KEY_TOGGLE_GUARDIAN = "toggle_guardian"
        const val KEY_TOGGLE_CAMPMATE = "toggle_campmate"
        const val KEY_TOGGLE_UHF = "toggle_uhf"
        const val KEY_TOGGLE_TELEGRAPH = "toggle_telegraph"
        const val KEY_STATUS = "status"
        const val KEY_MODE = "mode"
        const val KEY_ANCHOR_HOUR = "anchor_hour"
        const val KEY_ANCHOR_MINUTE = "anchor_minute"
        const val KEY_LAST_CHECKIN = "last_checkin_ms"
        const val KEY_DEADLINE = "deadline_ms"
        const val KEY_GRACE = "grace_ms"
        const val KEY_RETURN_NOTE = "return_note"
        const val KEY_SAFE_ZONE_ENABLED = "safe_zone_enabled"
        const val KEY_HOME_LAT = "home_lat_bits"
        const val KEY_HOME_LON = "home_lon_bits"
        const val KEY_HOME_NAME = "home_name"
        const val KEY_TEMP_ZONE_LAT = "temp_zone_lat_bits"
        const val KEY_TEMP_ZONE_LON = "temp_zone_lon_bits"
        const val KEY_BLACKSPOT_PROMPT = "blackspot_prompt_ms"
        const val KEY_LAST_TRIGGER = "last_trigger"
        const val KEY_ICE_NAME = "ice_name"
        const val KEY_ICE_YOB = "ice_yob"
        const val KEY_ICE_BLOOD = "ice_blood"
        const val KEY_ICE_CONDITIONS = "ice_conditions"
        const val KEY_ICE_MEDS = "ice_meds"
        const val KEY_ICE_THINNERS = "ice_thinners"
        const val KEY_ICE_ALLERGIES = "ice_allergies"
        const val KEY_ICE_CONTACT_NAME = "ice_contact_name"
        const val KEY_ICE_CONTACT_PHONE = "ice_contact_phone"
        const val KEY_ICE_CONTACT_EMAIL = "ice_contact_email"
        const val KEY_ICE_LOCKSCREEN = "ice_lockscreen_shortcut"
        private const val KEY_CONTACT_VERIFIED = "contact_verified"
        private const val KEY_VERIFICATION_PENDING = "verification_pending"
        private const val KEY_EXPECTED_BLACKSPOT = "expected_blackspot_armed"
        /**
         * Despite its name, this key holds the payload for whichever action type is queued, not
         * just heartbeats.
         */
        const val KEY_QUEUED_HEARTBEAT = "queued_heartbeat_json"
        private const val KEY_LAST_FIX_LAT = "last_fix_lat_bits"
        private const val KEY_LAST_FIX_LON = "last_fix_lon_bits"
        private const val KEY_LAST_FIX_TS = "last_fix_ts_ms"
    }
}
