/*
 * Once the old region's delete finishes, a fresh region is created and started for the same
 * catalog entry.
 */
package studio.calvaro.hitchnav.core.data

import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion

internal class StartOrResumeDownloadCallback(
    private val manager: OfflineMapDownloadManager,
    private val region: AustralianMapRegion,
    private val offlineManager: OfflineManager,
) : OfflineRegion.OfflineRegionDeleteCallback {
    override fun onDelete() {
        manager.activeRegionHandles.remove(region.id)
        manager.createAndStartRegion(manager = offlineManager, region = region)
    }

    /**
     * A failed delete still recreates the region, but the old handle stays registered under the
     * id.
     */
    override fun onError(error: String) {
        manager.createAndStartRegion(manager = offlineManager, region = region)
    }
}
