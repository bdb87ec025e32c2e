/*
 * Unregisters the given network callback on dispose and does nothing when the ConnectivityManager
 * is null. The callback must be the registered instance.
 */
package studio.calvaro.hitchnav.tools.map

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult

class MapScreenNetworkDisposable(
    private val connectivityManager: ConnectivityManager?,
    private val callback: ConnectivityManager.NetworkCallback,
) : DisposableEffectResult {
    override fun dispose() {
        connectivityManager?.unregisterNetworkCallback(callback)
    }
}
