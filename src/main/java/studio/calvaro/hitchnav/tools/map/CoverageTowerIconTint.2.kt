/*
 * Wraps the coverage tower icon in a composable lambda that takes only a tint color and fixes the
 * icon size at 21 dp.
 */
package studio.calvaro.hitchnav.tools.map

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import studio.calvaro.hitchnav.ui.CoverageTowerIcon

internal val CoverageTowerIconTint: @Composable (Color) -> Unit = { tint ->
CoverageTowerIcon(
    tint = tint,
    size = 21.dp,
)
}
