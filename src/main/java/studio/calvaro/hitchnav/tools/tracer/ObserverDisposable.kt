/*
 * Removes a lifecycle observer from its owner when a Compose disposable effect leaves composition,
 * so the observer stops receiving lifecycle events.
 */
package studio.calvaro.hitchnav.tools.tracer

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
