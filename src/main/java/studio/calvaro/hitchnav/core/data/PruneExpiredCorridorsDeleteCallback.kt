/*
 * Delete callback that ignores both success and failure of a deletion.
 */
package studio.calvaro.hitchnav.core.data

import org.maplibre.android.offline.OfflineRegion

internal class PruneExpiredCorridorsDeleteCallback : OfflineRegion.OfflineRegionDeleteCallback {
    override fun onDelete() = Unit
    override fun onError(error: String) = Unit
}
