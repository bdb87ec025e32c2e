/*
 * Persists community settings in a private SharedPreferences file and rebuilds them as a
 * CommunitySettingsState. save writes every field in one edit, and load reads them back with
 * defaults, re-checks the channel and drops an expired on-air broadcast from the returned state.
 * The same file also holds the helper's coarse cells and a capped set of already-notified alert
 * ids, which are read and written separately from the settings. Writes use apply, so memory is
 * updated at once and disk is written later.
 */
package studio.calvaro.hitchnav.core.community

import android.content.Context
import android.content.SharedPreferences

class CommunityStore(context: Context) {

    /**
     * Uses the application context so the store does not keep the passed-in context alive.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun load(): CommunitySettingsState {
        // The radio type is resolved first because the channel check depends on it; a missing flag
        // means CH_80.
        val is40 = prefs.getBoolean(KEY_IS_40CH, false)
        val rawChannel = prefs.getInt(KEY_UHF_CHANNEL, 24)
        val radioType =
            if (is40) UhfRadioType.CH_40 else UhfRadioType.CH_80
        // The stored channel, which defaults to 24, goes through the validator instead of being
        // trusted as saved.
        val channel = AcmaUhfValidator.coerceLegalCampYarnChannel(rawChannel, radioType.is40Ch)
        // Coordinates are kept as raw Double bits with NaN meaning absent, so takeIf(isFinite)
        // turns them back into null; a blank alert id also reads as null.
        return CommunitySettingsState(
            hasUhfRadio = prefs.getBoolean(KEY_HAS_UHF, false),
            radioType = radioType,
            uhfHandle = prefs.getString(KEY_UHF_HANDLE, "") ?: "",
            campYarnChannel = channel,
            uhfCampYarnEnabled = prefs.getBoolean(KEY_CAMP_YARN, false),
            campMateHelperEnabled = prefs.getBoolean(KEY_CAMPMATE_HELPER, false),
            goodSamaritanPledgeAccepted = prefs.getBoolean(KEY_PLEDGE_ACCEPTED, false),
            soloPrivacyLock = prefs.getBoolean(KEY_SOLO_LOCK, true),
            optionalContactPhone = prefs.getString(KEY_OPT_PHONE, "") ?: "",
            bushTelegraphEnabled = prefs.getBoolean(KEY_BUSH_TELEGRAPH, false),
            mutedHandles = prefs.getStringSet(KEY_MUTED_HANDLES, emptySet())?.toSet() ?: emptySet(),
            mutedTelegraphPosts = prefs.getStringSet(KEY_MUTED_POSTS, emptySet())?.toSet()
                ?: emptySet(),
            isOnAirUhf = prefs.getBoolean(KEY_ON_AIR, false),
            onAirPreset = UhfPresetStatus.fromCode(
                prefs.getString(KEY_ON_AIR_PRESET, UhfPresetStatus.YARN.code),
            ),
            onAirExpiresAtMs = prefs.getLong(KEY_ON_AIR_EXPIRES, 0L),
            onAirOriginLat = Double.fromBits(prefs.getLong(KEY_ON_AIR_LAT, Double.NaN.toRawBits()))
                .takeIf { it.isFinite() },
            onAirOriginLon = Double.fromBits(prefs.getLong(KEY_ON_AIR_LON, Double.NaN.toRawBits()))
                .takeIf { it.isFinite() },
            activeCampMateAlertId = prefs.getString(KEY_ACTIVE_ALERT_ID, null)?.takeIf { it.isNotBlank() },
            activeCampMateSoloLock = prefs.getBoolean(KEY_ACTIVE_ALERT_LOCK, true),
        ).let { state ->
            if (!state.isOnAirUhf || state.onAirExpiresAtMs <= System.currentTimeMillis()) {
                // When the state is off air or expired, for example an expiry of 1000 at a current
                // time of 2000, the on-air fields are cleared in this copy only; the stored values
                // remain until the next save.
                state.copy(
                    isOnAirUhf = false,
                    onAirExpiresAtMs = 0L,
                    onAirOriginLat = null,
                    onAirOriginLon = null,
                )
            } else {
                state
            }
        }
    }

    /**
     * One editor commits all fields together. The handle and phone are cut to 24 characters, a
     * null origin is written as NaN bits, and a null alert id is written as an empty string.
     */
    fun save(state: CommunitySettingsState) {
        prefs.edit()
            .putBoolean(KEY_HAS_UHF, state.hasUhfRadio)
            .putBoolean(KEY_IS_40CH, state.radioType.is40Ch)
            .putString(KEY_UHF_HANDLE, state.uhfHandle.take(24))
            .putInt(KEY_UHF_CHANNEL, state.campYarnChannel)
            .putBoolean(KEY_CAMP_YARN, state.uhfCampYarnEnabled)
            .putBoolean(KEY_CAMPMATE_HELPER, state.campMateHelperEnabled)
            .putBoolean(KEY_PLEDGE_ACCEPTED, state.goodSamaritanPledgeAccepted)
            .putBoolean(KEY_SOLO_LOCK, state.soloPrivacyLock)
            .putString(KEY_OPT_PHONE, state.optionalContactPhone.take(24))
            .putBoolean(KEY_BUSH_TELEGRAPH, state.bushTelegraphEnabled)
            .putStringSet(KEY_MUTED_HANDLES, state.mutedHandles)
            .putStringSet(KEY_MUTED_POSTS, state.mutedTelegraphPosts)
            .putBoolean(KEY_ON_AIR, state.isOnAirUhf)
            .putString(KEY_ON_AIR_PRESET, state.onAirPreset.code)
            .putLong(KEY_ON_AIR_EXPIRES, state.onAirExpiresAtMs)
            .putLong(KEY_ON_AIR_LAT, (state.onAirOriginLat ?: Double.NaN).toRawBits())
            .putLong(KEY_ON_AIR_LON, (state.onAirOriginLon ?: Double.NaN).toRawBits())
            .putString(KEY_ACTIVE_ALERT_ID, state.activeCampMateAlertId ?: "")
            .putBoolean(KEY_ACTIVE_ALERT_LOCK, state.activeCampMateSoloLock)
            .apply()
    }

    fun saveHelperCoarseCells(cells: List<String>) {
        prefs.edit()
            .putString(KEY_HELPER_CELLS, cells.joinToString(","))
            .apply()
    }

    fun loadHelperCoarseCells(): List<String> {
        val raw = prefs.getString(KEY_HELPER_CELLS, "").orEmpty()
        // An empty string splits into one empty piece, which the length filter drops, giving an
        // empty list.
        return raw.split(",").map { it.trim() }.filter { it.length == 4 }
    }

    fun markAlertNotified(alertId: String) {
        // The set is copied because the set returned by getStringSet must not be modified.
        val set = prefs.getStringSet(KEY_NOTIFIED_ALERTS, emptySet())?.toMutableSet()
            ?: mutableSetOf()
        set.add(alertId)
        // Keeps at most 40 ids: the last 40 in the set's iteration order.
        val trimmed = set.toList().takeLast(40).toSet()
        prefs.edit().putStringSet(KEY_NOTIFIED_ALERTS, trimmed).apply()
    }

    /**
     * Returns false when no ids have been stored, since the default set is empty.
     */
    fun wasAlertNotified(alertId: String): Boolean =
        prefs.getStringSet(KEY_NOTIFIED_ALERTS, emptySet())?.contains(alertId) == true

    /**
     * These keys are the stored schema. Renaming one leaves old values unread, and load then falls
     * back to its defaults.
     */
    private companion object {
        const val PREFS_NAME = "hitchnav_phase4_community"
        const val KEY_HAS_UHF = "has_uhf"
        const val KEY_IS_40CH = "is_40ch"
        const val KEY_UHF_HANDLE = "uhf_handle"
        const val KEY_UHF_CHANNEL = "uhf_channel"
        const val KEY_CAMP_YARN = "camp_yarn"
        const val KEY_CAMPMATE_HELPER = "campmate_helper"
        const val KEY_PLEDGE_ACCEPTED = "pledge_accepted"
        const val KEY_SOLO_LOCK = "solo_privacy_lock"
        const val KEY_OPT_PHONE = "opt_phone"
        const val KEY_BUSH_TELEGRAPH = "bush_telegraph"
        const val KEY_MUTED_HANDLES = "muted_handles"
        const val KEY_MUTED_POSTS = "muted_posts"
        const val KEY_ON_AIR = "on_air"
        const val KEY_ON_AIR_PRESET = "on_air_preset"
        const val KEY_ON_AIR_EXPIRES = "on_air_expires"
        const val KEY_ON_AIR_LAT = "on_air_lat"
        const val KEY_ON_AIR_LON = "on_air_lon"
        const val KEY_HELPER_CELLS = "helper_geohash4_cells"
        const val KEY_NOTIFIED_ALERTS = "notified_alert_ids"
        const val KEY_ACTIVE_ALERT_ID = "active_alert_id"
        const val KEY_ACTIVE_ALERT_LOCK = "active_alert_lock"
    }
}
