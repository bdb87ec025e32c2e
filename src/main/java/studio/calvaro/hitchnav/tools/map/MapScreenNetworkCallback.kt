/*
 * Keeps a shared online flag in step with Android connectivity callbacks. Whenever a network
 * becomes available, it uploads the pending community queue in the given scope. The flush counter
 * grows only when something was uploaded, so state readers can key reloads on it.
 */
package studio.calvaro.hitchnav.tools.map

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MapScreenNetworkCallback(
    private val scope: CoroutineScope,
    private val isOnline: MutableState<Boolean>,
    private val context: Context,
    private val pendingQueueFlushCounter: MutableIntState,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        isOnline.value = true
        scope.launch {
            val uploaded = PortalCommunityStore.syncPendingQueue(context)
            if (uploaded > 0) {
                // Observers react to the change in value, not to its size; each flush that uploads
                // at least one item adds exactly one.
                pendingQueueFlushCounter.intValue = pendingQueueFlushCounter.intValue + 1
            }
        }
    }

    override fun onLost(network: Network) {
        // Losing one network does not mean being offline, so the context's check of the active
        // connection decides.
        isOnline.value = context.hasActiveInternet()
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        // Unlike the other callbacks, this can set the flag false while a network is still
        // present.
        isOnline.value = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
