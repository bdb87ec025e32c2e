/*
 * Stand-in for MapLibre's OfflineManager (stubs/maplibre): keeps the offline regions created in
 * this process and lists them back; callbacks run on the main thread.
 */
package org.maplibre.android.offline

import android.content.Context
import android.os.Handler
import android.os.Looper

class OfflineManager private constructor() {
    private val regions = LinkedHashMap<Long, OfflineRegion>()
    private var nextId = 1L
    private val main = Handler(Looper.getMainLooper())
    internal var tileCountLimit = Long.MAX_VALUE
        private set

    interface ListOfflineRegionsCallback {
        fun onList(offlineRegions: Array<OfflineRegion>?)
        fun onError(error: String)
    }

    interface CreateOfflineRegionCallback {
        fun onCreate(offlineRegion: OfflineRegion)
        fun onError(error: String)
    }

    fun listOfflineRegions(callback: ListOfflineRegionsCallback) {
        val list = synchronized(regions) { regions.values.toTypedArray() }
        main.post { callback.onList(list) }
    }

    /**
     * This stub only adds the region to an in-memory map, numbered from 1, and hands it back on
     * the main thread. The library keeps regions in its offline database, so they outlast the
     * process.
     */
    fun createOfflineRegion(
        definition: OfflineTilePyramidRegionDefinition,
        metadata: ByteArray,
        callback: CreateOfflineRegionCallback,
    ) {
        val region = synchronized(regions) {
            OfflineRegion(this, nextId++, definition, metadata).also { regions[it.id] = it }
        }
        main.post { callback.onCreate(region) }
    }

    fun setOfflineMapboxTileCountLimit(limit: Long) {
        tileCountLimit = limit
    }

    internal fun remove(region: OfflineRegion) {
        synchronized(regions) { regions.remove(region.id) }
    }

    companion object {
        @Volatile private var instance: OfflineManager? = null

        @JvmStatic
        fun getInstance(context: Context): OfflineManager = instance ?: synchronized(this) {
            instance ?: OfflineManager().also { instance = it }
        }
    }
}
