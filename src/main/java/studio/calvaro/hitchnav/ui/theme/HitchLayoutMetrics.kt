/*
 * Holds layout flags and dimensions as one immutable value. With no arguments every flag is false
 * and every size takes its listed default, so callers override only the fields that differ.
 */
package studio.calvaro.hitchnav.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class HitchLayoutMetrics(
    val isCompactLandscape: Boolean = false,
    val isTablet: Boolean = false,
    val useSideRail: Boolean = false,
    val useSplitPane: Boolean = false,
    val outerGutter: Dp = 14.dp,
    val primaryTouchTarget: Dp = 56.dp,
    val compactTouchTarget: Dp = 48.dp,
    val sidePanelWidth: Dp = 380.dp
)
