/*
 * Holds two fixed composable Text lambdas for the coverage screen: a town search prompt and a SIM
 * provider prompt.
 */
package studio.calvaro.hitchnav.tools.coverage

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/**
 * @suppress
 */
@Suppress("unused")
object `ComposableSingletons$CoverageScreenKt` {
    /**
     * One line with an ellipsis keeps the long town prompt from wrapping.
     */
    internal val `lambda$1028797088`: @Composable () -> Unit = {
        Text(
            "Search town (e.g. Birdsville)",
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }

    internal val `lambda$1074361281`: @Composable () -> Unit = {
        Text("Type your SIM provider (e.g. Boost)")
    }
}
