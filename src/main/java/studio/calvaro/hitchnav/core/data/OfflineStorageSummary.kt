/*
 * Summarizes offline map storage; the derived total adds downloaded region bytes to the PMTiles
 * archive size but leaves free device space out.
 */
package studio.calvaro.hitchnav.core.data

data class OfflineStorageSummary(
    val downloadedMapBytes: Long = 0L,
    val pmTilesArchiveBytes: Long = 0L,
    val pmTilesArchivePath: String? = null,
    val pmTilesBuildIso: String? = null,
    val pmTilesIsStale: Boolean = true,
    val availableDeviceBytes: Long = 0L,
    val completedRegionCount: Int = 0,
) {
    val totalOfflineMapBytes: Long
        get() = downloadedMapBytes + pmTilesArchiveBytes
}
