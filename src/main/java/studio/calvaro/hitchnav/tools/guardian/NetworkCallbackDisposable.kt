/*
 * Unregisters the network callback when the Compose effect that registered it leaves composition.
 */
package studio.calvaro.hitchnav.tools.guardian

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult

class NetworkCallbackDisposable(
    private val cm: ConnectivityManager?,
    private val callback: EmergencyMedicalScreenNetworkCallback,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching swallows any unregister failure, so dispose never throws.
        runCatching { cm?.unregisterNetworkCallback(callback) }
    }
}
