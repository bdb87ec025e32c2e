/*
 * Keeps two fixed composable lambdas, a label and a sample-value placeholder, for an optional
 * handle entry.
 */
package studio.calvaro.hitchnav.tools.community

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsCommunityQuickEnableDialogsKt {
    val handleLabel: @Composable () -> Unit = {
        Text("UHF Handle / Nickname (optional)")
    }

    val handlePlaceholder: @Composable () -> Unit = {
        Text("e.g. RedDustCruiser")
    }
}
