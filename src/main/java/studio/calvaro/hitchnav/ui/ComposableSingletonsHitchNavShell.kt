/*
 * Fixed text for the install-updates dialog is held as composable lambdas in a singleton object,
 * so each one is built once and reused.
 */
package studio.calvaro.hitchnav.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static composable content used by the install-updates permission dialog.
internal object ComposableSingletonsHitchNavShellKt {
    /**
     * The RowScope receiver lets these labels fill row-scoped content slots such as button
     * content.
     */
    val openSettingButtonLabel: @Composable RowScope.() -> Unit = {
        Text("OPEN SETTING")
    }

    val notNowButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Not Now")
    }

    /**
     * Title and body lambdas take no receiver.
     */
    val allowUpdatesTitle: @Composable () -> Unit = {
        Text("Allow App Updates")
    }

    val allowUpdatesText: @Composable () -> Unit = {
        Text("One quick setting: tap Allow on the next screen so HitchNav can install updates for you.")
    }
}
