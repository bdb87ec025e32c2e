/*
 * Holds fixed text composables: a search placeholder, an edit title, two field labels, and the
 * Cancel and Save button labels. As object properties, each lambda is built once, and every read
 * returns that same instance.
 */
package studio.calvaro.hitchnav.tools.camps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/**
 * Composable lambda singletons for CampsStopsScreen
 */
object `ComposableSingletons$CampsStopsScreenKt` {
    /**
     * Ellipsis with a single line keeps a long placeholder from wrapping.
     */
    internal val lambda_283615393: @Composable () -> Unit = {
        Text("Search town or camp name", overflow = TextOverflow.Ellipsis, maxLines = 1)
    }

    internal val lambda_1806676878: @Composable () -> Unit = {
        Text("Edit Camp & Facilities")
    }

    internal val lambda_1634126045: @Composable () -> Unit = {
        Text("Spot name")
    }

    internal val lambda_1991151878: @Composable () -> Unit = {
        Text("Notes (access, surface, tips)")
    }

    // Button text
    internal val lambda_793965901: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val lambda_1132253451: @Composable RowScope.() -> Unit = {
        Text("Save")
    }
}
