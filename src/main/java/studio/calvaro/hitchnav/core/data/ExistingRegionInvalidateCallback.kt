/*
 * Reactivates a region's download once invalidation ends. Both outcomes set the same active state,
 * so a failed invalidation still resumes the download.
 */
package studio.calvaro.hitchnav.core.data

import org.maplibre.android.offline.OfflineRegion

internal class ExistingRegionInvalidateCallback(
    private val handle: OfflineRegion,
) : OfflineRegion.OfflineRegionInvalidateCallback {
    override fun onInvalidate() {
        handle.setDownloadState(OfflineRegion.STATE_ACTIVE)
    }

    override fun onError(error: String) {
        handle.setDownloadState(OfflineRegion.STATE_ACTIVE)
    }
}
