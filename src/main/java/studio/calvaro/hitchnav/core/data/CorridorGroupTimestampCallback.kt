/*
 * Receives the result of a corridor group metadata update and drops both outcomes.
 */
package studio.calvaro.hitchnav.core.data

import org.maplibre.android.offline.OfflineRegion

/** Ignores the outcome of a corridor group metadata update. */
internal class CorridorGroupTimestampCallback : OfflineRegion.OfflineRegionUpdateMetadataCallback {
    override fun onUpdate(metadata: ByteArray) {
    }

    override fun onError(error: String) {
    }
}
