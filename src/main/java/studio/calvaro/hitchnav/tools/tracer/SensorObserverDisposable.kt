/*
 * Serves as the cleanup result of a Compose disposable effect that ties a sensor listener to a
 * lifecycle. On dispose it first removes the lifecycle observer from its owner. It then passes the
 * shared registration flag, the sensor manager and the listener to unregisterSensor.
 */
package studio.calvaro.hitchnav.tools.tracer

import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref

class SensorObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val isRegistered: Ref.BooleanRef,
    private val sensorManager: SensorManager,
    private val listener: SensorEventListener,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        unregisterSensor(isRegistered, sensorManager, listener)
    }
}
