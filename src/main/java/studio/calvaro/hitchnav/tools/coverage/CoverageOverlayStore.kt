/*
 * Keeps the coverage overlay settings in private SharedPreferences and mirrors them in a StateFlow
 * for observers. These settings are the carriers whose overlays are shown, the selected SIM
 * carriers and the external antenna flag. The state is read from storage once, at construction.
 * After that, each mutator writes its key with apply() and updates the flow, so collectors see
 * changes without storage being read again.
 */
package studio.calvaro.hitchnav.tools.coverage

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import studio.calvaro.hitchnav.core.data.MobileCarrier

class CoverageOverlayStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * load() runs during initialization and reads prefs, so prefs must be declared above this
     * line.
     */
    private val _state = MutableStateFlow(load())
    val state: StateFlow<CoverageOverlayPrefsState> = _state.asStateFlow()

    /**
     * SIM carriers fall back to TELSTRA when the key is missing or parses to an empty set; overlay
     * carriers fall back to none.
     */
    private fun load(): CoverageOverlayPrefsState = CoverageOverlayPrefsState(
        activeOverlayCarriers = MobileCarrier.parseCsv(prefs.getString(KEY_OVERLAY_CARRIERS, "")),
        selectedSimCarriers = MobileCarrier.parseCsv(prefs.getString(KEY_SIM_CARRIERS, MobileCarrier.TELSTRA.name))
            .ifEmpty { setOf(MobileCarrier.TELSTRA) },
        hasExternalAntenna = prefs.getBoolean(KEY_EXT_ANTENNA, false),
    )

    fun toggleOverlayCarrier(carrier: MobileCarrier) {
        _state.update { cur ->
            val next = cur.activeOverlayCarriers.toMutableSet().apply {
                // add returns false for a carrier already present, which flips membership: {OPTUS}
                // toggled with OPTUS gives {}, then with TELSTRA gives {TELSTRA}.
                if (!add(carrier)) remove(carrier)
            }
            prefs.edit().putString(KEY_OVERLAY_CARRIERS, MobileCarrier.toCsv(next)).apply()
            cur.copy(activeOverlayCarriers = next)
        }
    }

    fun setOverlayCarriers(carriers: Set<MobileCarrier>) {
        prefs.edit().putString(KEY_OVERLAY_CARRIERS, MobileCarrier.toCsv(carriers)).apply()
        _state.update { it.copy(activeOverlayCarriers = carriers) }
    }

    fun toggleSimCarrier(carrier: MobileCarrier) {
        _state.update { cur ->
            val next = cur.selectedSimCarriers.toMutableSet().apply {
                // Toggling off the last SIM carrier stores an empty list, and the next load turns
                // that back into {TELSTRA}.
                if (!add(carrier)) remove(carrier)
            }
            prefs.edit().putString(KEY_SIM_CARRIERS, MobileCarrier.toCsv(next)).apply()
            cur.copy(selectedSimCarriers = next)
        }
    }

    fun setExternalAntenna(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_EXT_ANTENNA, enabled).apply()
        _state.update { it.copy(hasExternalAntenna = enabled) }
    }

    companion object {
        private const val PREFS_NAME = "hitchnav_coverage_overlay_prefs"
        private const val KEY_OVERLAY_CARRIERS = "overlay_carriers"
        private const val KEY_SIM_CARRIERS = "sim_carriers"
        private const val KEY_EXT_ANTENNA = "has_ext_antenna"
    }
}
