/*
 * Handles the delete of an existing region before it is replaced. On success the stored handle is
 * dropped and the target region is created and started. On failure the old handle keeps its id,
 * its observer is reattached, and its download is reactivated after an invalidate attempt.
 */
package studio.calvaro.hitchnav.core.data

import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion

internal class ExistingRegionDeleteCallback(
    private val manager: OfflineMapDownloadManager,
    private val regionId: String,
    private val offlineManager: OfflineManager,
    private val targetRegion: AustralianMapRegion,
    private val handle: OfflineRegion,
) : OfflineRegion.OfflineRegionDeleteCallback {
    override fun onDelete() {
        manager.activeRegionHandles.remove(regionId)
        manager.createAndStartRegion(offlineManager, targetRegion)
    }

    override fun onError(error: String) {
        // Deleting failed: keep observing the existing region and reactivate it after invalidation.
        manager.attachObserver(regionId, handle)
        // Activation runs on both invalidate outcomes, so the old region resumes downloading even
        // when invalidation fails.
        handle.invalidate(
            object : OfflineRegion.OfflineRegionInvalidateCallback {
                override fun onInvalidate() {
                    handle.setDownloadState(OfflineRegion.STATE_ACTIVE)
                }

                override fun onError(error: String) {
                    handle.setDownloadState(OfflineRegion.STATE_ACTIVE)
                }
            },
        )
    }
}
