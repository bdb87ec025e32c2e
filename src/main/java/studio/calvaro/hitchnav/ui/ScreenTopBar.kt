/*
 * The title bar that tool screens put above their content: a back button drawn with BackArrowIcon
 * and the screen's title, in the theme's card colours.
 */
package studio.calvaro.hitchnav.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.ui.theme.outbackMinTap

/**
 * A fixed bar with no state of its own: a back tap goes straight to onBack, and the title is only
 * displayed.
 */
@Composable
fun ScreenTopBar(title: String, onBack: () -> Unit) {
    val colors = HitchNavTheme.colors
    // heightIn keeps the bar at least outbackMinTap tall, the same as the back button. It can grow
    // taller if the title style needs more room.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.cardBg)
            .heightIn(min = outbackMinTap)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The button is sized to outbackMinTap. The "Back" description is set here on the button,
        // so screen readers announce the arrow even though the icon itself carries no label.
        IconButton(
            onClick = onBack,
            modifier = Modifier.size(outbackMinTap).semantics { contentDescription = "Back" },
        ) {
            BackArrowIcon(tint = colors.textPrimary)
        }
        // With one line and an ellipsis, a long title is cut off with "…" instead of wrapping and
        // making the bar taller.
        Text(
            text = title,
            style = HitchNavTheme.textStyles.screenTitle,
            color = colors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
