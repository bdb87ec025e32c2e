/*
 * Groups the nine text styles the app's composables use, from the HUD speedometer to mascot notes,
 * into one value read through HitchNavTheme.textStyles.
 */
package studio.calvaro.hitchnav.ui.theme

import androidx.compose.ui.text.TextStyle

data class HitchNavTextStyles(
    val hudSpeedometer: TextStyle,
    val heroMetric: TextStyle,
    val screenTitle: TextStyle,
    val cardTitle: TextStyle,
    val bodyLarge: TextStyle,
    val bodyStandard: TextStyle,
    val labelChip: TextStyle,
    val bottomNavLabel: TextStyle,
    val mascotNote: TextStyle,
)
