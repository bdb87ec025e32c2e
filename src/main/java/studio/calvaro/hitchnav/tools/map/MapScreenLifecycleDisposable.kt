/*
 * Runs when the map screen's effect is disposed. It cancels the three tracked jobs, detaches the
 * lifecycle observer, then drives the MapView through pause, stop and destroy in that order.
 */
package studio.calvaro.hitchnav.tools.map

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Job
import org.maplibre.android.maps.MapView

class MapScreenLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleObserver,
    private val mapView: MapView,
    private val poiReloadJob: MutableState<Job?>,
    private val cameraIdleJob: MutableState<Job?>,
    private val speedProbeJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        poiReloadJob.value?.cancel()
        cameraIdleJob.value?.cancel()
        speedProbeJob.value?.cancel()
        // The observer is removed before the manual teardown, so no further lifecycle events reach
        // it for this view.
        lifecycleOwner.lifecycle.removeObserver(observer)
        mapView.onPause()
        mapView.onStop()
        mapView.onDestroy()
    }
}
