/*
 * Keeps two composable text lambdas in one object, so each caller shares the same instance.
 */
package studio.calvaro.hitchnav.tools.trip

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

// Shared composable lambdas used by TripPlannerScreen.
internal object ComposableSingletonsTripPlannerScreenKt {
    /**
     * Limited to a single line, so longer text ends in an ellipsis.
     */
    val addTownStopText: @Composable () -> Unit = {
        Text(
            "Add town stop (e.g. Dalby, Roma)",
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }

    /**
     * No line limit or overflow is set, so this label may wrap.
     */
    val tripNameText: @Composable () -> Unit = {
        Text("Trip name")
    }
}
