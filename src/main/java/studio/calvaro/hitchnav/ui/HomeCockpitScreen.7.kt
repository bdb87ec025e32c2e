/*
 * Draws the first-run card that asks the driver to set up their rig, plus a small circular dot
 * helper. All colours, shapes and the minimum touch height come from HitchNavTheme, so restyling
 * happens there and not here. The banner holds no state: the caller decides whether to show it and
 * what each button does through the onStart and onSkip lambdas. Each button is a clickable Box
 * with Role.Button, so accessibility services announce it as a button.
 */
package studio.calvaro.hitchnav.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/**
 * First-run banner that invites the driver to set up their rig, with a button
 * to start the setup and one to skip it.
 *
 * @param onStart called when the driver taps "START RIG SETUP".
 * @param onSkip called when the driver taps "SKIP FOR NOW".
 */
@Composable
private fun FirstRunRigSetupBanner(
    onStart: () -> Unit,
    onSkip: () -> Unit,
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    // Modifier order matters here: clip comes before background, so the fill takes the card's
    // rounded corners. The border reuses shapes.card so the outline follows the same corners, and
    // padding comes last so the content sits inside the border.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(shapes.card)
                .background(colors.forestEucalyptus)
                .border(1.dp, colors.ochreAmber, shapes.card)
                .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = "SET UP YOUR RIG (4 QUICK STEPS)",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
            color = colors.ochreAmber,
        )
        Text(
            text = "Pick your vehicle, fuel or EV type, and check Hitch's offline Aussie voice." +
                " You can skip and explore the map straight away.",
            style = MaterialTheme.typography.bodyMedium,
            color = colors.onChromeMuted,
        )
        // The weights split the width left after the 8dp gap in a 1.4 to 0.9 ratio. On a 300dp
        // row, the remaining 292dp gives about 178dp to START and about 114dp to SKIP.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // heightIn keeps each button at least the theme's primary touch target tall. Because
            // clickable comes after clip, the press ripple stays inside the control shape. Because
            // it comes before padding, the padded area is tappable too.
            Box(
                modifier =
                    Modifier
                        .weight(1.4f)
                        .heightIn(min = HitchNavTheme.layout.primaryTouchTarget)
                        .clip(shapes.control)
                        .background(colors.brandOrange)
                        .border(1.dp, colors.brandOrangeLip, shapes.control)
                        .clickable(role = Role.Button, onClick = onStart)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "START RIG SETUP",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge,
                    color = colors.onBrandOrange,
                )
            }
            Box(
                modifier =
                    Modifier
                        .weight(0.9f)
                        .heightIn(min = HitchNavTheme.layout.primaryTouchTarget)
                        .clip(shapes.control)
                        .background(colors.darkMoss)
                        .border(1.dp, colors.onChrome.copy(alpha = 0.3f), shapes.control)
                        .clickable(role = Role.Button, onClick = onSkip)
                        .padding(horizontal = 10.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "SKIP FOR NOW",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge,
                    color = colors.onChrome,
                )
            }
        }
    }
}

// A filled circle of the given color and diameter.
@Composable
private fun Dot(
    color: Color,
    size: Dp,
) {
    // size sets both width and height, so the value passed in is the diameter. Clipping to
    // CircleShape before background turns the square fill into a circle.
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(color),
    )
}
