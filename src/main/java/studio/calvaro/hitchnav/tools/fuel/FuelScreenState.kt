/*
 * Holds an immutable snapshot of everything the fuel screen shows, from station and charger lists
 * to dialog and progress flags; every change needs a new instance, such as one made by copy.
 */
package studio.calvaro.hitchnav.tools.fuel

import studio.calvaro.hitchnav.core.data.DatasetFreshness
import studio.calvaro.hitchnav.core.data.EvChargerRecord
import studio.calvaro.hitchnav.core.data.FreshnessDataset
import studio.calvaro.hitchnav.core.data.FreshnessManager
import studio.calvaro.hitchnav.core.data.FuelType
import studio.calvaro.hitchnav.core.data.LogBookEntryRecord
import studio.calvaro.hitchnav.core.data.RankedFuelStation

/**
 * The freshness default evaluates fuel prices with lastUpdateMs 0, so a new state starts as if
 * prices were never fetched; it is recomputed on each construction that omits freshness, while
 * copy keeps the existing value.
 */
data class FuelScreenState(
    val activeTab: FuelTab = FuelTab.PRICES,
    val selectedFuelType: FuelType = FuelType.DIESEL,
    val searchTown: String = "",
    val rankedStations: List<RankedFuelStation> = emptyList(),
    val evChargers: List<EvChargerRecord> = emptyList(),
    val showEvChargers: Boolean = false,
    val isLoading: Boolean = false,
    val isSyncing: Boolean = false,
    val freshness: DatasetFreshness = FreshnessManager.evaluateFreshness(
        FreshnessDataset.FUEL_PRICES, lastUpdateMs = 0L,
    ),
    val statusMessage: String? = null,
    val overrideTarget: RankedFuelStation? = null,
    val logBookEntries: List<LogBookEntryRecord> = emptyList(),
    val logFillUpDialogOpen: Boolean = false,
    val prefillStationName: String? = null,
)
