/*
 * Provides four fixed composable lambdas with label and supporting text for a handle entry and a
 * phone entry. Each is built once as an object property and then reused by whatever composes it.
 */
package studio.calvaro.hitchnav.tools.community

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsCommunitySettingsCardKt {
    val handleLabel: @Composable () -> Unit = {
        Text("My UHF Handle / Callsign (max 24 chars)")
    }

    val handleSupportingText: @Composable () -> Unit = {
        Text("Use a nickname or rig name (e.g. \"Silver Patrol\") rather than your full name.")
    }

    val phoneLabel: @Composable () -> Unit = {
        Text("Optional Contact Phone (Stored Locally Only)")
    }

    val phoneSupportingText: @Composable () -> Unit = {
        Text("Shared only if you actively raise a Camp Mate request and choose to include it.")
    }
}
