/*
 * Renders a horizontal frame scrubber for the radar view and turns pointer input back into a frame
 * index. The caller owns the selected index: the composable reads currentIndex to place the thumb
 * and reports taps and drags through onSelectIndex, so the thumb moves only once the caller
 * recomposes with the new value. Drawing and input both scale by the last index, putting frame i
 * at fraction i / (frameCount - 1).
 */
package studio.calvaro.hitchnav.tools.weather

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// Slim radar scrubber: draws the frame track and lets the user pick a frame by tap or drag.
@Composable
internal fun SlimRadarScrubber(
    frameCount: Int,
    currentIndex: Int,
    activeColor: Color,
    trackColor: Color,
    dotColor: Color,
    onSelectIndex: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With one frame or fewer nothing is composed, so there is no track and no touch target.
    if (frameCount <= 1) return
    val lastIndex = (frameCount - 1).coerceAtLeast(1)
    // Clamping pins the thumb to an end when currentIndex is out of range; with 5 frames and
    // currentIndex 3, progress is 3 / 4 = 0.75.
    val progress = (currentIndex.toFloat() / lastIndex.toFloat()).coerceIn(0f, 1f)

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(22.dp)
            .pointerInput(frameCount) {
                detectTapGestures { offset ->
                    val width = size.width.coerceAtLeast(1).toFloat()
                    val ratio = (offset.x / width).coerceIn(0f, 1f)
                    // The touch ratio uses the full box width and is rounded to the nearest frame:
                    // with 10 frames a tap at 40% gives 0.4 * 9 = 3.6, which selects frame 4.
                    onSelectIndex((ratio * lastIndex).roundToInt().coerceIn(0, lastIndex))
                }
            }
            .pointerInput(frameCount) {
                detectHorizontalDragGestures { change, _ ->
                    change.consume()
                    val width = size.width.coerceAtLeast(1).toFloat()
                    val ratio = (change.position.x / width).coerceIn(0f, 1f)
                    onSelectIndex((ratio * lastIndex).roundToInt().coerceIn(0, lastIndex))
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.fillMaxWidth().height(16.dp)) {
            val sidePadding = 7.dp.toPx()
            val trackHeight = 5.dp.toPx()
            val center = size.height / 2f
            val left = sidePadding
            val right = size.width - sidePadding
            // At least one pixel keeps the track and dot positions defined on a very narrow
            // canvas.
            val usable = (right - left).coerceAtLeast(1f)
            val thumbX = left + usable * progress

            drawRoundRect(
                color = trackColor,
                topLeft = Offset(left, center - trackHeight / 2f),
                size = Size(usable, trackHeight),
                cornerRadius = CornerRadius(trackHeight / 2f, trackHeight / 2f),
            )
            drawRoundRect(
                color = activeColor,
                topLeft = Offset(left, center - trackHeight / 2f),
                size = Size((thumbX - left).coerceAtLeast(0f), trackHeight),
                cornerRadius = CornerRadius(trackHeight / 2f, trackHeight / 2f),
            )

            val dotRadius = 2.dp.toPx()
            val dotCy = center
            // Dots up to and including the current frame are drawn white to mark the frames
            // already passed.
            repeat(frameCount) { index ->
                val cx = left + usable * (index.toFloat() / lastIndex.toFloat())
                drawCircle(
                    color = if (index <= currentIndex) Color.White.copy(alpha = 0.85f) else dotColor,
                    radius = dotRadius,
                    center = Offset(cx, dotCy),
                )
            }

            // The thumb is as large as the side padding, with a white ring around it.
            drawCircle(
                color = Color.White,
                radius = sidePadding + 1.5.dp.toPx(),
                center = Offset(thumbX, dotCy),
            )
            // The colored fill is drawn after the white circle and is 1.5 dp smaller, so a white
            // ring shows around the thumb.
            drawCircle(
                color = activeColor,
                radius = sidePadding,
                center = Offset(thumbX, dotCy),
            )
        }
    }
}
