/*
 * Keeps fixed composable lambdas for picking a town, each showing a single Text.
 */
package studio.calvaro.hitchnav.tools.antenna

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
    val pickTownTitle: @Composable () -> Unit = {
        Text(text = "Pick an Australian Town")
    }

    /**
     * The RowScope receiver lets this fill row-based slots, such as a Material3 button's content.
     */
    val closeButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Close")
    }

    val townSearchPlaceholder: @Composable () -> Unit = {
        Text(text = "Type a town name")
    }
}
