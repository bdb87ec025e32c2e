/*
 * Snapshot of one region's offline download, with progress derived from its resource counters and
 * state on every read.
 */
package studio.calvaro.hitchnav.core.data

import kotlin.math.roundToInt

data class OfflineRegionUiState(
    val region: AustralianMapRegion,
    val mapLibreRegionId: Long? = null,
    val state: OfflineRegionDownloadState = OfflineRegionDownloadState.NOT_DOWNLOADED,
    val completedResources: Long = 0L,
    val requiredResources: Long = 0L,
    val isRequiredPrecise: Boolean = false,
    val downloadedBytes: Long = 0L,
    val lastUpdatedEpochMs: Long? = null,
    val errorMessage: String? = null,
    val completedSegments: Int = 0,
    val totalSegments: Int = 0,
) {
    val progressFraction: Float
        get() = when {
            // A completed download counts as full even when the resource counters were never
            // filled in.
            state == OfflineRegionDownloadState.COMPLETED -> 1f
            requiredResources > 0L -> (completedResources.toFloat() / requiredResources.toFloat()).coerceIn(0f, 1f)
            else -> 0f
        }

    /**
     * For example, 37 of 120 resources gives 0.308, which rounds to 31 percent.
     */
    val progressPercent: Int
        get() = (progressFraction * 100f).roundToInt().coerceIn(0, 100)
}
