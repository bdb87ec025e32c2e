/*
 * Holds one composable lambda in an object, so every caller shares the same instance instead of
 * building new text.
 */
package studio.calvaro.hitchnav.tools.trip

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

// Shared composable lambdas used by SavedTripsScreen.
internal object ComposableSingletonsSavedTripsScreenKt {
    /**
     * Text that runs past two lines is cut off with an ellipsis.
     */
    val pairingCodeText: @Composable () -> Unit = {
        Text(
            "Enter pairing code (e.g. KOALA-7429-GUM-8316)",
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}
