/*
 * Supplies a composable lambda that draws a bold "+" sign in the given color at the theme's
 * titleMedium size, taking only a tint like the icon lambdas beside it.
 */
package studio.calvaro.hitchnav.tools.map

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal val PlusLabelTint: @Composable (Color) -> Unit = { tint ->
Text(
    text = "+",
    color = tint,
    fontWeight = FontWeight.Bold,
    style = MaterialTheme.typography.titleMedium,
)
}
