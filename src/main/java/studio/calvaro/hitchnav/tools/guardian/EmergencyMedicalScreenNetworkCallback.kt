/*
 * Keeps a Compose MutableState offline flag in step with connectivity callbacks, so any UI reading
 * it recomposes when connectivity changes.
 */
package studio.calvaro.hitchnav.tools.guardian

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.MutableState

class EmergencyMedicalScreenNetworkCallback(
    private val context: Context,
    private val isOfflineState: MutableState<Boolean>,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // A newly available network doesn't prove connectivity, so the flag is recomputed through
        // isCurrentlyOffline instead of being set to false.
        isOfflineState.value = isCurrentlyOffline(context)
    }

    override fun onLost(network: Network) {
        isOfflineState.value = true
    }

    override fun onUnavailable() {
        isOfflineState.value = true
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        val hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        isOfflineState.value = !hasInternet || isAirplaneModeOn(context)
    }
}
