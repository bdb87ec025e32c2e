package studio.calvaro.hitchnav.tools.nav

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/**
 * Compose lambda instances used by the nav map overlays.
 */
object ComposableSingletonsNavMapOverlays {

    // Placeholder text of the destination search field.
    internal val lambda_930973410 = androidx.compose.runtime.internal.composableLambdaInstance(
        -930973410, false
    ) @Composable { Text("Town, street address, or place", overflow = TextOverflow.Ellipsis, maxLines = 1) }

}
