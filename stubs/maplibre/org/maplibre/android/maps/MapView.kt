/*
 * Stand-in for MapLibre's MapView (stubs/maplibre): a plain view that owns one MapLibreMap, hands
 * it to getMapAsync callers on the main thread and tells it its size. Nothing is drawn.
 */
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

class MapView(context: Context) : FrameLayout(context) {
    fun interface OnMapReadyCallback {
        fun onMapReady(map: MapLibreMap)
    }

    private val map = MapLibreMap()
    private var destroyed = false

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { if (!destroyed) callback.onMapReady(map) }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        map.setViewSize(w, h)
    }

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onLowMemory() {}

    fun onDestroy() {
        destroyed = true
    }
}
