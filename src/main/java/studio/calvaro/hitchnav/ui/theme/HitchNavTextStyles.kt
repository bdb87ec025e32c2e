/*
 * Groups the nine text styles the app's composables use, from the HUD speedometer to mascot notes,
 * into one value read through HitchNavTheme.textStyles.
 */
package studio.calvaro.hitchnav.ui.theme

import androidx.compose.ui.text.g_2

data class HitchNavTextStyles(
    val hudSpeedometer: g_2,
    val heroMetric: g_2,
    val screenTitle: g_2,
    val cardTitle: g_2,
    val bodyLarge: g_2,
    val bodyStandard: g_2,
    val labelChip: g_2,
    val bottomNavLabel: g_2,
    val mascotNote: g_2,
)
