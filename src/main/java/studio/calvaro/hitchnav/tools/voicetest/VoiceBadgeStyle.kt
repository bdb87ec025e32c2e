/*
 * Groups a badge label with its container and content colors.
 */
package studio.calvaro.hitchnav.tools.voicetest

import androidx.compose.ui.graphics.Color

internal data class VoiceBadgeStyle(
    val label: String,
    val containerColor: Color,
    val contentColor: Color
)
