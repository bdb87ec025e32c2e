/*
 * Renders the radar panel's status line or its playback controls, and a scrubber for stepping
 * through aligned radar frames. `radarPanelContent` picks one of four states from the tower list,
 * the loading flag, the frames map and the slot list. In the ready state it shows a play/pause
 * toggle, the age of the current slot, the attribution and the scrubber. The caller owns
 * `frameIndex` and `isPlaying`, and both controls write to them. The toggle flips `isPlaying`,
 * while the scrubber sets `frameIndex` and always clears `isPlaying` first.
 */
package studio.calvaro.hitchnav.tools.weather

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import studio.calvaro.hitchnav.ui.theme.HitchNavExtendedColors

/**
 * Branch order matters: an empty tower list wins over everything, and the loading message appears
 * only while no frames exist yet. Once any frames arrive, a reload in progress keeps showing the
 * controls instead.
 */
@Composable
private fun radarPanelContent(
    towers: List<RadarTower>,
    colors: HitchNavExtendedColors,
    frames: Map<String, ByteArray>,
    slots: List<AlignedRadarSlot>,
    isLoading: State<Boolean>,
    frameIndex: MutableIntState,
    isPlaying: MutableState<Boolean>,
    attribution: State<String>,
) {
    if (towers.isEmpty()) {
        Text(
            text = "No BOM radar site available right now.",
            color = colors.warnText,
            style = MaterialTheme.typography.c(),
            modifier = Modifier.padding(
                horizontal = 12.dp,
                vertical = 10.dp
            )
        )
    } else if (isLoading.value && frames.isEmpty()) {
        Text(
            text = "Loading radar frames from " + towers.size + " surrounding towers...",
            color = colors.textPrimary,
            style = MaterialTheme.typography.c(),
            modifier = Modifier.padding(
                horizontal = 12.dp,
                vertical = 10.dp
            )
        )
    } else if (frames.isNotEmpty() && slots.isNotEmpty()) {
        // `getOrNull` tolerates a `frameIndex` outside the current slots, for example after the
        // slot list shrinks. A null here leaves the age text empty rather than throwing.
        val previewSlot = slots.getOrNull(frameIndex.intValue)

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Play/pause toggle: a round orange button inside a larger touch target.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .semantics {
                        // The description names the action a tap will perform, so it switches
                        // together with the glyph.
                        contentDescription =
                            if (isPlaying.value) "Pause radar animation" else "Play radar animation"
                    }
                    .clickable(role = Role.Button) {
                        isPlaying.value = !isPlaying.value
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The visible circle is 38dp, but `clickable` sits on the 44dp outer box, so the
                // touch target is larger than the drawn button.
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(colors.brandOrange),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = if (isPlaying.value) "⏸" else "▶",
                        color = colors.onBrandOrange,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.b(),
                    )
                }
            }

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Empty when `previewSlot` is null, which keeps the row height stable while
                    // the index is out of range.
                    Text(
                        text = previewSlot?.let { StormRadarMapHelpers.formatRelativeFrameAge(it.masterEpochMs) } ?: "",
                        modifier = Modifier.weight(1f),
                        color = colors.textPrimary,
                        fontWeight = FontWeight.a(),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.k(),
                    )
                    Text(
                        text = StormRadarMapHelpers.formatAttribution(attribution.value),
                        color = colors.textSecondary,
                        maxLines = 1,
                        style = MaterialTheme.typography.l().copy(fontSize = 11.sp),
                    )
                }
                // `selected` is passed unclamped; the scrubber clamps it itself when placing the
                // thumb.
                SlimRadarScrubber(
                    count = slots.size,
                    selected = frameIndex.intValue,
                    brandOrange = colors.brandOrange,
                    borderSubtle = colors.borderSubtle,
                    dimText = colors.textSecondary.copy(alpha = 0.55f),
                    onSelect = { index ->
                        // Manual scrubbing stops the animation.
                        isPlaying.value = false
                        frameIndex.intValue = index
                    },
                )
            }
        }
    } else {
        // Reached when not loading and the frames map is empty, and also when frames exist but no
        // slots were aligned.
        Text(
            text = "Radar frames unavailable offline — connect briefly to refresh.",
            color = colors.warnText,
            style = MaterialTheme.typography.c(),
            modifier = Modifier.padding(
                horizontal = 12.dp,
                vertical = 10.dp
            )
        )
    }
}

/**
 * Slim radar scrubber: a track with dim tick notches and an orange thumb at
 * the [selected] frame index. Tapping or dragging selects the frame under the
 * pointer out of [count] frames.
 */
@Composable
private fun SlimRadarScrubber(
    count: Int,
    selected: Int,
    brandOrange: Color,
    borderSubtle: Color,
    dimText: Color,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Nothing is drawn for zero or negative counts.
    if (count <= 0) return

    val trackHeight = 4.dp
    val thumbHeight = 22.dp
    val thumbWidth = 5.dp

    // Maps the fraction onto the same i / (count - 1) positions used for the ticks and thumb. The
    // fraction is clamped to 0..1, multiplied by the last index and rounded. With count 5, a
    // fraction of 0.2 gives 0.8, rounding to 1, and 0.5 gives 2. With count 1 the result is
    // always 0.
    val selectAt: (Float) -> Unit = { fraction ->
        onSelect((fraction.coerceIn(0f, 1f) * (count - 1)).roundToInt())
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(thumbHeight + 6.dp)
            .pointerInput(count) {
                // `size` here is the pointer area in pixels, so the x offset becomes a width
                // fraction. Values outside 0..1 are clamped by `selectAt`.
                detectTapGestures { offset -> selectAt(offset.x / size.width.toFloat()) }
            }
            .pointerInput(count) {
                // Dragging is handled by a second detector, so a tap and a drag each select
                // independently. `onDragStart` selects right away, before any movement.
                detectHorizontalDragGestures(
                    onDragStart = { offset -> selectAt(offset.x / size.width.toFloat()) },
                    onHorizontalDrag = { change, _ ->
                        change.consume()
                        selectAt(change.position.x / size.width.toFloat())
                    },
                )
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(thumbHeight),
        ) {
            // The track is inset by half the thumb width on each side, so the thumb at the first
            // or last index stays fully inside the canvas.
            val lineInsetPx = (thumbWidth.toPx() * 0.5f)
            val usableWidth = size.width - 2f * lineInsetPx
            val centreY = size.height / 2f

            // Track groove.
            drawRoundRect(
                color = borderSubtle,
                topLeft = Offset(lineInsetPx, centreY - trackHeight.toPx() / 2f),
                size = Size(usableWidth, trackHeight.toPx()),
                cornerRadius = CornerRadius(trackHeight.toPx(), trackHeight.toPx()),
            )

            // Dim tick notches, evenly spaced by index; omitted when there are
            // more than 24 frames.
            if (count <= 24) {
                for (i in 0 until count) {
                    // Ticks span the usable width from index 0 to count - 1. With count 5 and a
                    // usable width of 200px, they sit at the inset plus 0, 50, 100, 150 and 200.
                    // The `coerceAtLeast(1)` puts a single tick at the left inset instead of
                    // dividing by zero.
                    val x = lineInsetPx + i.toFloat() / (count - 1).coerceAtLeast(1) * usableWidth
                    drawRoundRect(
                        color = dimText,
                        topLeft = Offset(x - 0.5f, centreY - 2.dp.toPx()),
                        size = Size(1.dp.toPx(), 4.dp.toPx()),
                        cornerRadius = CornerRadius(1f, 1f),
                    )
                }
            }

            // Thumb at the selected position.
            val thumbX = lineInsetPx + (selected.coerceIn(0, count - 1).toFloat() / (count - 1).coerceAtLeast(1)) * usableWidth
            // The thumb fills the whole canvas height and is centred on `thumbX`. Because
            // `selected` is clamped, an out-of-range index pins the thumb to the nearest end.
            drawRoundRect(
                color = brandOrange,
                topLeft = Offset(thumbX - thumbWidth.toPx() / 2f, 0f),
                size = Size(thumbWidth.toPx(), size.height),
                cornerRadius = CornerRadius(thumbWidth.toPx(), thumbWidth.toPx()),
            )
        }
    }
}
