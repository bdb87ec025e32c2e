/*
 * Supplies a voice "navigate to" entry point that forwards to the dialogue adapter, and a
 * composable that produces a minute-resolution clock label and an online flag for the cockpit
 * telemetry. The clock loop and the connectivity callback each write Compose state, and
 * rememberNetworkAndClock returns both as a CockpitTelemetryState, so callers recompose when
 * either changes. The online flag is always recomputed from the active network, not from callback
 * arguments.
 */
package studio.calvaro.hitchnav.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import studio.calvaro.hitchnav.core.dialogue.adapters.resolveAndExecuteVoiceNavigateTo as navVoiceResolveAndExecute
import studio.calvaro.hitchnav.core.location.GpsFrame
import studio.calvaro.hitchnav.core.voice.AuTownResolver
import studio.calvaro.hitchnav.core.voice.HitchVoiceIntent
import studio.calvaro.hitchnav.core.voice.reasoning.ReasoningPlaceSource
import studio.calvaro.hitchnav.tools.nav.NavWaypoint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

suspend fun resolveAndExecuteVoiceNavigateTo(
    call: HitchVoiceIntent.ToolCall,
    fix: GpsFrame?,
    townResolver: AuTownResolver = AuTownResolver.cachedOrEmpty,
    placeSource: ReasoningPlaceSource,
    startGuidance: (Double, Double, NavWaypoint) -> Unit,
    onOpenMap: () -> Unit,
): String {
    // Passes every argument unchanged to the aliased adapter, so the returned String is exactly
    // the adapter's result.
    return navVoiceResolveAndExecute(call, fix, townResolver, placeSource, startGuidance, onOpenMap)
}

@Composable
internal fun rememberNetworkAndClock(context: Context): CockpitTelemetryState {
    var timeText by remember { mutableStateOf("--:--") }
    // Seeded synchronously so the first frame shows real status before any network callback
    // arrives.
    var online by remember { mutableStateOf(isOnlineNow(context)) }
    LaunchedEffect(Unit) {
        val format = SimpleDateFormat("HH:mm", Locale.getDefault())
        while (true) {
            timeText = format.format(Date())
            // Wake up right after the next minute boundary, never sooner than 500 ms.
            val msUntilNextMinute = 60_000L - System.currentTimeMillis() % 60_000L
            // Example: at 12:00:59.700 the remainder is 300 ms, which is raised to 500, so the
            // next tick lands at 12:01:00.200 and shows 12:01.
            delay(msUntilNextMinute.coerceIn(500L, 60_000L))
        }
    }
    // Keyed on context, so the callback is unregistered and registered again if the context
    // changes.
    DisposableEffect(context) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                online = isOnlineNow(context)
            }

            override fun onLost(network: Network) {
                online = isOnlineNow(context)
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                online = isOnlineNow(context)
            }
        }
        // Any exception from registering is swallowed, which leaves online at its seeded value.
        runCatching { manager?.registerDefaultNetworkCallback(callback) }
        onDispose {
            runCatching { manager?.unregisterNetworkCallback(callback) }
        }
    }
    return CockpitTelemetryState(localTimeText = timeText, isOnline = online)
}

/**
 * Returns false if the service is missing, there is no active network, or that network lacks
 * INTERNET; it does not check NET_CAPABILITY_VALIDATED.
 */
internal fun isOnlineNow(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
    val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}
