/*
 * Marks a refresh as running, clears the previous note, and runs exactly one refresh path using
 * the last GPS fix. It then stores that path's message and clears the running flag. Observers of
 * the two MutableStates therefore see the note set before the flag drops.
 */
package studio.calvaro.hitchnav.tools.map

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import studio.calvaro.hitchnav.core.data.OfflineMapDownloadManager
import studio.calvaro.hitchnav.core.location.GpsTelemetrySnapshot

/**
 * Refreshes datasets for the last GPS fix, using [onRefreshAllDatasets] when given and the
 * offline map manager otherwise, and reports the outcome in [freshnessStatusNote].
 */
suspend fun refreshAllDatasets(
    onRefreshAllDatasets: (suspend (lat: Double?, lon: Double?) -> String)?,
    offlineMapManager: OfflineMapDownloadManager,
    isRefreshingDatasets: MutableState<Boolean>,
    freshnessStatusNote: MutableState<String?>,
    gps: State<GpsTelemetrySnapshot>
) {
    // Set before the first suspension point so observers can show progress for the whole refresh.
    isRefreshingDatasets.value = true
    // Cleared so an earlier result is not shown while this refresh runs.
    freshnessStatusNote.value = null
    val msg = if (onRefreshAllDatasets != null) {
        // With no fix, both coordinates are passed as null, and the callback's returned text
        // becomes the note.
        onRefreshAllDatasets(
            gps.value.lastFix?.latitude,
            gps.value.lastFix?.longitude
        )
    } else {
        // This path yields no message of its own, so a fixed note follows it.
        offlineMapManager.refreshCatalogAndRegions(
            gps.value.lastFix?.latitude,
            gps.value.lastFix?.longitude
        )
        "Checked offline map packs."
    }
    freshnessStatusNote.value = msg
    isRefreshingDatasets.value = false
}
