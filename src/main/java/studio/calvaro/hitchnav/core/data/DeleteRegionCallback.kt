/*
 * Handles the completion of one region in a batch delete. Each success removes the region from the
 * manager's handle and state maps and decrements the shared counter, and the last completion compacts
 * the database and refreshes the catalog.
 */
package studio.calvaro.hitchnav.core.data

import kotlin.jvm.internal.Ref
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion

internal class DeleteRegionCallback(
    private val manager: OfflineMapDownloadManager,
    private val id: String,
    private val remaining: Ref.IntRef,
    private val currentLat: Double?,
    private val currentLon: Double?,
) : OfflineRegion.OfflineRegionDeleteCallback {
    override fun onDelete() {
        manager.activeRegionHandles.remove(id)
        manager.rawRegionStates.remove(id)
        // remaining is shared by the whole batch; onError decrements it too, so the refresh
        // runs once every delete has finished.
        remaining.element -= 1
        if (remaining.element == 0) {
            runCatching {
                OfflineManager.getInstance(manager.appContext).packDatabase(null)
            }
            manager.refreshCatalogAndRegions(currentLat, currentLon)
        }
    }

    override fun onError(error: String) {
        manager.markRegionFailed(id, "Could not delete region: $error")
        remaining.element -= 1
        if (remaining.element == 0) {
            runCatching {
                OfflineManager.getInstance(manager.appContext).packDatabase(null)
            }
            manager.refreshCatalogAndRegions(currentLat, currentLon)
        }
    }
}
