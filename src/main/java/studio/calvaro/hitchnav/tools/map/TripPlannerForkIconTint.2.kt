/*
 * Wraps the fork icon in a composable lambda that takes only a tint color and fixes the icon size
 * at 20 dp.
 */
package studio.calvaro.hitchnav.tools.map

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import studio.calvaro.hitchnav.ui.TripPlannerForkIcon

internal val TripPlannerForkIconTint: @Composable (Color) -> Unit = { tint ->
TripPlannerForkIcon(
    tint = tint,
    size = 20.dp,
)
}
