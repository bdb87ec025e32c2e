/*
 * Download progress of a single offline region, held in its UI state.
 */
package studio.calvaro.hitchnav.core.data

enum class OfflineRegionDownloadState {
    NOT_DOWNLOADED,
    DOWNLOADING,
    PAUSED,
    COMPLETED,
    FAILED,
}
