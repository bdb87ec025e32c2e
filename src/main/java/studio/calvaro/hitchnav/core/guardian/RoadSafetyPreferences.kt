/*
 * Keeps nine boolean road-safety toggles in a key-value store and mirrors them in a StateFlow of
 * RoadSafetySettings. The flow is seeded once at construction by reading every key with its
 * default. After that, each setter writes one key to the store, then replaces the flow value with
 * a copy that changes only that field. Nothing re-reads the store later, so writes made to it
 * elsewhere never reach the flow.
 */
package studio.calvaro.hitchnav.core.guardian

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persistence + reactive state for [RoadSafetySettings]. Writes eagerly to
 * keep prefs and flow in lockstep.
 *
 * Defaults:
 *  - overspeed chime OFF
 *  - mobile-signal alerts ON
 *  - anonymised coverage contribution ON
 *  - avoid tolls/ferries OFF
 */
class RoadSafetyPreferences(private val store: KeyValueBoolStore) {

    /**
     * Backs the store with SharedPrefsBoolStore under PREFS_NAME; the primary constructor accepts
     * any KeyValueBoolStore instead.
     */
    constructor(context: Context) : this(
        SharedPrefsBoolStore(context, PREFS_NAME),
    )

    /**
     * Seeded by load() during construction, which works because store is already assigned by the
     * primary constructor before body initialisers run.
     */
    private val _settings = MutableStateFlow(load())
    val settings: StateFlow<RoadSafetySettings> = _settings.asStateFlow()

    /**
     * Every setter follows this order: persist, then publish. StateFlow compares values with
     * equals, so calling this with false when the setting is already false writes false again but
     * emits nothing to collectors.
     */
    fun setOverspeedChimeEnabled(enabled: Boolean) {
        store.putBoolean(KEY_OVERSPEED_CHIME, enabled)
        _settings.value = _settings.value.copy(overspeedChimeEnabled = enabled)
    }

    fun setPassiveClearanceEnabled(enabled: Boolean) {
        store.putBoolean(KEY_PASSIVE_CLEARANCE, enabled)
        _settings.value = _settings.value.copy(passiveClearanceEnabled = enabled)
    }

    fun setStormWarningsEnabled(enabled: Boolean) {
        store.putBoolean(KEY_STORM_WARNINGS, enabled)
        _settings.value = _settings.value.copy(stormWarningsEnabled = enabled)
    }

    fun setDuskWarningEnabled(enabled: Boolean) {
        store.putBoolean(KEY_DUSK_WARNING, enabled)
        _settings.value = _settings.value.copy(duskWarningEnabled = enabled)
    }

    fun setMobileSignalAlertsEnabled(enabled: Boolean) {
        store.putBoolean(KEY_MOBILE_SIGNAL, enabled)
        _settings.value = _settings.value.copy(mobileSignalAlertsEnabled = enabled)
    }

    fun setShareAnonymousCoverageEnabled(enabled: Boolean) {
        store.putBoolean(KEY_SHARE_ANONYMOUS_COVERAGE, enabled)
        _settings.value = _settings.value.copy(shareAnonymousCoverageEnabled = enabled)
    }

    fun setAvoidUnsealedRoads(enabled: Boolean) {
        store.putBoolean(KEY_AVOID_UNSEALED, enabled)
        _settings.value = _settings.value.copy(avoidUnsealedRoads = enabled)
    }

    fun setAvoidTollRoads(enabled: Boolean) {
        store.putBoolean(KEY_AVOID_TOLLS, enabled)
        _settings.value = _settings.value.copy(avoidTollRoads = enabled)
    }

    fun setAvoidFerries(enabled: Boolean) {
        store.putBoolean(KEY_AVOID_FERRIES, enabled)
        _settings.value = _settings.value.copy(avoidFerries = enabled)
    }

    /**
     * Each fallback mirrors the default of the matching RoadSafetySettings parameter, so a fresh
     * install agrees with RoadSafetySettings(); for example, a missing avoid_toll_roads key yields
     * false. Change both places together.
     */
    private fun load(): RoadSafetySettings = RoadSafetySettings(
        overspeedChimeEnabled = store.getBoolean(KEY_OVERSPEED_CHIME, false),
        passiveClearanceEnabled = store.getBoolean(KEY_PASSIVE_CLEARANCE, true),
        stormWarningsEnabled = store.getBoolean(KEY_STORM_WARNINGS, true),
        duskWarningEnabled = store.getBoolean(KEY_DUSK_WARNING, true),
        mobileSignalAlertsEnabled = store.getBoolean(KEY_MOBILE_SIGNAL, true),
        shareAnonymousCoverageEnabled = store.getBoolean(KEY_SHARE_ANONYMOUS_COVERAGE, true),
        avoidUnsealedRoads = store.getBoolean(KEY_AVOID_UNSEALED, true),
        avoidTollRoads = store.getBoolean(KEY_AVOID_TOLLS, false),
        avoidFerries = store.getBoolean(KEY_AVOID_FERRIES, false),
    )

    /**
     * These key strings are what gets persisted; renaming one leaves the saved value unreachable,
     * and load() then falls back to its default.
     */
    companion object {
        private const val PREFS_NAME = "hitchnav_road_safety_prefs"
        private const val KEY_OVERSPEED_CHIME = "overspeed_chime_enabled"
        private const val KEY_PASSIVE_CLEARANCE = "passive_clearance_enabled"
        private const val KEY_STORM_WARNINGS = "bom_storm_warnings_enabled"
        private const val KEY_DUSK_WARNING = "dusk_warning_enabled"
        private const val KEY_MOBILE_SIGNAL = "mobile_signal_alerts_enabled"
        private const val KEY_SHARE_ANONYMOUS_COVERAGE = "share_anonymous_coverage_enabled"
        private const val KEY_AVOID_UNSEALED = "avoid_unsealed_roads"
        private const val KEY_AVOID_TOLLS = "avoid_toll_roads"
        private const val KEY_AVOID_FERRIES = "avoid_ferries"
    }
}
