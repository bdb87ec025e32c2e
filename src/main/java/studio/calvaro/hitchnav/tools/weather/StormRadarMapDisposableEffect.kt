/*
 * Runs when the composition leaves, in a fixed order: it stops lifecycle delivery first, then
 * frees the decoded bitmaps' pixel memory, then shuts down the MapView.
 */
package studio.calvaro.hitchnav.tools.weather

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import org.maplibre.android.maps.MapView

/** Cleanup for the storm radar map: detaches the lifecycle observer, recycles bitmaps and tears down the map view. */
internal class StormRadarMapDisposableEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val decodedBitmaps: SnapshotStateMap<Long, Bitmap>,
    private val mapView: MapView,
    private val disposableEffectScope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Each recycle is wrapped in runCatching so that one failing bitmap cannot stop the loop,
        // and bitmaps that are already recycled are skipped.
        decodedBitmaps.values.forEach { bitmap ->
            runCatching { if (!bitmap.isRecycled) bitmap.recycle() }
        }
        // Clearing after recycling means anything still reading the state map finds no bitmap that
        // can no longer be drawn.
        decodedBitmaps.clear()
        // onStop comes before onDestroy to match the order that MapView lifecycle callbacks
        // expect.
        mapView.onStop()
        mapView.onDestroy()
    }
}
