/*
 * Builds the app's themed buttons, cards and a decorative background from HitchNavTheme colors,
 * shapes and text styles, read fresh on each composition. Each component chooses its colors from
 * its enabled flag. The primary button stacks a face box inside a lip box and drives its press
 * animation from its own interaction source. The secondary button and the card are single layers.
 * The background modifier paints contour lines behind any element, scaled to that element's
 * measured size.
 */
package studio.calvaro.hitchnav.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.ui.theme.outbackMinTap
import studio.calvaro.hitchnav.ui.theme.RedDirt

/**
 * Brand primary CTA: an orange face sitting on a darker orange "lip".
 * Pressing drops the face onto the lip; disabled state uses muted colors.
 */
@Composable
fun HitchPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    val type = HitchNavTheme.textStyles
    // Remembered so the same source survives recomposition; passing it to clickable makes pressed
    // follow only this button's touches, and indication = null drops the ripple so the face shift
    // is the only press feedback.
    val interaction = remember { androidx.compose.foundation.interaction.MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()

    val bodyColor = if (enabled) colors.brandOrange else colors.mutedWell
    val borderColor = if (enabled) colors.brandOrangeLip else colors.borderSubtle
    val labelColor = if (enabled) colors.onBrandOrange else colors.textSecondary
    // While pressed, the face shifts down onto the lip below it.
    val pressOffset = if (pressed && enabled) 2.dp else 0.dp

    // The outer box is the lip: clipping before background gives the lip the control shape, and
    // clickable sits here so the whole button, lip included, is the tap target.
    Box(
        modifier =
            modifier
                .heightIn(min = outbackMinTap)
                .clip(shapes.control)
                .background(borderColor)
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onClick,
                ),
    ) {
        // At rest the face has a 2dp bottom padding, so a 2dp strip of lip shows beneath it. When
        // pressed, the padding drops to 0 and the face moves down 2dp, so the lip shows as a strip
        // at the top instead and the overflow at the bottom is clipped by the outer box.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 54.dp)
                    .offset(y = pressOffset)
                    .padding(bottom = if (pressed && enabled) 0.dp else 2.dp)
                    .clip(shapes.control)
                    .background(bodyColor)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = text,
                color = labelColor,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                style = type.labelChip,
            )
        }
    }
}

/**
 * Secondary / quiet action; [compact] `true` lowers the minimum height for dense layouts.
 */
@Composable
fun HitchSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    enabled: Boolean = true,
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    val type = HitchNavTheme.textStyles

    val bodyColor = if (enabled) colors.secondaryActionBg else colors.mutedWell
    val labelColor = if (enabled) colors.secondaryActionText else colors.textSecondary

    // Compact mode lowers the floor to 48dp; otherwise it is outbackMinTap. Because clickable
    // comes before padding, the padded area is tappable too, and it keeps the default press
    // indication.
    Box(
        modifier =
            modifier
                .heightIn(min = if (compact) 48.dp else outbackMinTap)
                .clip(shapes.control)
                .background(bodyColor)
                .border(1.dp, colors.deepEucalyptus, shapes.control)
                .clickable(
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onClick,
                )
                .padding(horizontal = 14.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = type.labelChip,
            color = labelColor,
            modifier = Modifier,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Full-width card surface with a hairline border and a light shadow.
 * [containerColor] and [borderColor] fall back to the theme's card colors when null.
 */
@Composable
fun HitchCard(
    modifier: Modifier = Modifier,
    containerColor: androidx.compose.ui.graphics.Color? = null,
    borderColor: androidx.compose.ui.graphics.Color? = null,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes

    // fillMaxWidth is chained after the caller's modifier, so the card always fills its width. A
    // null containerColor or borderColor picks the theme color on every composition.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = shapes.card,
        color = containerColor ?: colors.surfaceCard,
        shadowElevation = 2.dp,
        border =
            BorderStroke(
                width = 1.dp,
                color = borderColor ?: colors.borderSubtle,
            ),
    ) {
        // The padding sits inside the Surface, so the border and shadow hug the card edge, and
        // children are spaced 10dp apart.
        Column(
            modifier = Modifier.padding(contentPadding),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/**
 * Decorative topographic contour lines drawn behind the content (never interactive).
 * Nothing is drawn when [enabled] is false or the theme is in dusk mode.
 */
fun Modifier.topographicParchmentBackground(enabled: Boolean = true): Modifier =
    composed {
        val colors = HitchNavTheme.colors
        // Returning the receiver unchanged adds no drawing. Since the theme is read inside
        // composed, a switch into dusk mode removes the lines on the next composition.
        if (!enabled || colors.isDuskMode) return@composed this

        // 5% alpha keeps the ink faint enough to sit under content.
        val contourInk = RedDirt.copy(alpha = 0.05f)

        drawBehind {
            // Worked example at density 1 and a height of 400: spacing is 140, the first line
            // starts at 56 and each step adds 91. That gives lines at 56, 147, 238, 329, 420 and
            // 511. The loop stops at 602 because it runs while startY < 540, so lines continue
            // past the bottom edge.
            val ringSpacing = 140.dp.toPx()
            val swellStroke =
                androidx.compose.ui.graphics.drawscope.Stroke(
                    width = 1.2.dp.toPx(),
                )
            // Wavy contour lines repeated down the full height.
            var startY = ringSpacing * 0.4f
            while (startY < size.height + ringSpacing) {
                // A fresh Path each pass keeps every line a separate stroke instead of joining
                // them into one shape.
                val swellPath = Path()
                swellPath.moveTo(0f, startY)
                // The control points sit at 28% and 65% of the width, 26dp above and 28dp below
                // the start, so each line dips and swells once. It ends at the right edge 10dp
                // above where it began.
                swellPath
                    .cubicTo(
                        x1 = size.width * 0.28f,
                        y1 = startY - 26.dp.toPx(),
                        x2 = size.width * 0.65f,
                        y2 = startY + 28.dp.toPx(),
                        x3 = size.width,
                        y3 = startY - 10.dp.toPx(),
                    )

                drawPath(
                    path = swellPath,
                    color = contourInk,
                    style = swellStroke,
                )
                startY += ringSpacing * 0.65f
            }

            // Two concentric rings marking a peak near the top-right.
            val peakDiameter = 54.dp.toPx()
            // Both rings share a center at 78% of the width and 24% of the height, and they scale
            // with the element. This outer ring has a radius of 54dp.
            drawCircle(
                color = contourInk,
                radius = peakDiameter,
                center =
                    androidx.compose.ui.geometry.Offset(
                        x = size.width * 0.78f,
                        y = size.height * 0.24f,
                    ),
                style = swellStroke,
            )
            // The inner ring has a radius of 34dp, leaving a 20dp gap to the outer ring at any
            // size.
            drawCircle(
                color = contourInk,
                radius = 34.dp.toPx(),
                center =
                    androidx.compose.ui.geometry.Offset(
                        x = size.width * 0.78f,
                        y = size.height * 0.24f,
                    ),
                style = swellStroke,
            )
        }
    }
