/*
 * Stand-in for MapLibre's offline region (stubs/maplibre). It keeps its definition, metadata and
 * download state. Activating it "downloads" at once: no tiles are fetched, the status reports
 * every tile of the definition's pyramid as complete (about 14 KB each), on the main thread, or
 * reports the manager's tile limit when the pyramid is larger.
 */
package org.maplibre.android.offline

import android.os.Handler
import android.os.Looper

class OfflineRegion internal constructor(
    private val manager: OfflineManager,
    val id: Long,
    val definition: OfflineTilePyramidRegionDefinition,
    metadata: ByteArray,
) {
    var metadata: ByteArray = metadata
        private set
    private var downloadState = STATE_INACTIVE
    private var completed = 0L
    private var observer: OfflineRegionObserver? = null
    private val main = Handler(Looper.getMainLooper())

    interface OfflineRegionObserver {
        fun onStatusChanged(status: OfflineRegionStatus)
        fun onError(error: OfflineRegionError)
        fun mapboxTileCountLimitExceeded(limit: Long)
    }

    interface OfflineRegionStatusCallback {
        fun onStatus(status: OfflineRegionStatus?)
        fun onError(error: String?)
    }

    interface OfflineRegionDeleteCallback {
        fun onDelete()
        fun onError(error: String)
    }

    interface OfflineRegionInvalidateCallback {
        fun onInvalidate()
        fun onError(error: String)
    }

    interface OfflineRegionUpdateMetadataCallback {
        fun onUpdate(metadata: ByteArray?)
        fun onError(error: String)
    }

    private fun status() = definition.tileCount().let { required ->
        OfflineRegionStatus(downloadState, completed, completed * TILE_BYTES, required, true)
    }

    fun setObserver(observer: OfflineRegionObserver?) {
        this.observer = observer
    }

    /**
     * Unlike the library, which reports status repeatedly as resources arrive and leaves the
     * region active until the app sets it inactive, this stub posts a single status with every
     * tile counted and then sets the state back to inactive itself.
     */
    fun setDownloadState(state: Int) {
        downloadState = state
        if (state == STATE_ACTIVE && definition.tileCount() > manager.tileCountLimit) {
            downloadState = STATE_INACTIVE
            main.post { observer?.mapboxTileCountLimitExceeded(manager.tileCountLimit) }
        } else if (state == STATE_ACTIVE) {
            completed = definition.tileCount()
            main.post {
                downloadState = STATE_INACTIVE
                observer?.onStatusChanged(status())
            }
        }
    }

    fun getStatus(callback: OfflineRegionStatusCallback) {
        main.post { callback.onStatus(status()) }
    }

    fun delete(callback: OfflineRegionDeleteCallback) {
        manager.remove(this)
        main.post { callback.onDelete() }
    }

    fun invalidate(callback: OfflineRegionInvalidateCallback) {
        completed = 0L
        main.post { callback.onInvalidate() }
    }

    fun updateMetadata(bytes: ByteArray, callback: OfflineRegionUpdateMetadataCallback) {
        metadata = bytes
        main.post { callback.onUpdate(bytes) }
    }

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1
        private const val TILE_BYTES = 14L * 1024L
    }
}
