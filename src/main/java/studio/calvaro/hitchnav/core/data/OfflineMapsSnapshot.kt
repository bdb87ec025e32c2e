/*
 * Immutable view of offline-map state. The manager replaces it with copy inside a flow update
 * instead of changing fields, and every field has a default.
 */
package studio.calvaro.hitchnav.core.data

data class OfflineMapsSnapshot(
    val regions: List<OfflineRegionUiState> = emptyList(),
    val storageSummary: OfflineStorageSummary = OfflineStorageSummary(),
    val wifiOnly: Boolean = true,
    val isWifiAvailable: Boolean = true,
    val isOnline: Boolean = true,
    val isRefreshing: Boolean = false,
    val activeCorridorUsesCellular: Boolean = false,
    val activeCorridorGroupId: String? = null,
    val lastCompletedCorridorGroupId: String? = null,
    val statusBanner: String? = null,
    val catalogLoaded: Boolean = false,
)
