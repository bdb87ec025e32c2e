/*
 * Shows a caravan spirit level built from phone tilt readings. SpiritLevelScreen gets the
 * orientation state from rememberAntennaOrientation and passes it to CaravanLevelCard, which sits
 * in a scrolling column under a top bar. The card subtracts a user-set zero offset from the roll
 * and elevation tilt. It then asks CaravanLevelCalculator whether the result is level and for
 * advice text, and draws a status strip, a Canvas bubble and two per-axis readouts. LevelAxisBox
 * renders one axis as an absolute degree value with its advice. The zero offsets live only in the
 * card's remembered state, so every value shown depends on them.
 */
package studio.calvaro.hitchnav.tools.antenna

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import java.util.Locale
import kotlin.math.abs

import studio.calvaro.hitchnav.ui.ScreenTopBar
import studio.calvaro.hitchnav.ui.components.HitchCard
import studio.calvaro.hitchnav.ui.components.topographicParchmentBackground
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/** Standalone Caravan Spirit Level screen. */
@Composable
fun SpiritLevelScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors   = HitchNavTheme.colors
    val layout   = HitchNavTheme.layout
    val state    = rememberAntennaOrientation()

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.canvas)
            .topographicParchmentBackground(true),
        verticalArrangement   = Arrangement.Top
    ) {
        ScreenTopBar(title = "Spirit Level", onBack = onBack)
        // weight(1f) gives this inner column the height left under the top bar, so verticalScroll
        // scrolls only the card area while the bar stays fixed.
        Column(
            modifier            = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = layout.outerGutter, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            CaravanLevelCard(sensorState = state)
        }
    }
}

/**
 * Null roll or elevation readings fall back to 0.0, so until the sensor reports, the card treats
 * the phone as flat.
 */
@Composable
fun CaravanLevelCard(
    sensorState: AntennaSensorState,
    modifier: Modifier = Modifier
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes

    // The offsets are held with remember, so they survive recomposition but return to 0.0 when the
    // card leaves composition. While they are 0.0, raw sensor angles are shown.
    var zeroRoll  by remember { mutableDoubleStateOf(0.0) }
    var zeroPitch by remember { mutableDoubleStateOf(0.0) }

    val currentRollDeg  = sensorState.rollTiltDeg        ?: 0.0
    val currentPitchDeg = sensorState.elevationTiltDeg ?: 0.0

    // For example, a raw roll of 2.3° after zeroing at 0.5° gives rollDeg 1.8°. All later colours,
    // advice and drawing use these corrected values, not the raw ones.
    val rollDeg  = currentRollDeg  - zeroRoll
    val pitchDeg = currentPitchDeg - zeroPitch

    // One flag drives the bubble colour, strip background and text colour together, so they always
    // agree.
    val isLevel   = CaravanLevelCalculator.isLevel(rollDeg, pitchDeg)
    val statusC   = if (isLevel) colors.priceEmerald else colors.brandOrange
    val statusBg  = if (isLevel) colors.goodBg        else colors.warnBg
    val statusFg  = if (isLevel) colors.goodText      else colors.warnText

    HitchCard(modifier = modifier) {
        Text("CARAVAN SPIRIT LEVEL (OFFLINE)", color = colors.sectionLabel, style = MaterialTheme.typography.titleMedium)
        Text("Rest your phone flat on the caravan bench, table, floor, or drawbar pointing toward the front.", color = colors.textSecondary, style = MaterialTheme.typography.bodyMedium)

        // Status strip
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shapes.control)
                .background(statusBg)
                .padding(horizontal = 12.dp, vertical = 10.dp)
        ) {
            // When the card is not level, the advice for both axes is joined, even if one axis on
            // its own is close to zero.
            val combinedAdvice = if (isLevel) {
                "Dead level! Ready to set up camp."
            } else {
                "${CaravanLevelCalculator.sideAdvice(rollDeg)} · ${CaravanLevelCalculator.frontBackAdvice(pitchDeg)}"
            }

            Text(
                combinedAdvice,
                color = statusFg,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
                textAlign = TextAlign.Center
            )
        }

        // Bubble level
        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
            // The canvas is a fixed 210dp square, so r works out to 105dp.
            Canvas(Modifier.size(210.dp)) {
                val r = size.minDimension / 2f
                val cx = size.width / 2f
                val cy = size.height / 2f
                val outerDark = if (colors.isDuskMode) Color(0xFF142419) else Color(0xFFFAF6EE)
                val rimColor  = if (colors.isDuskMode) Color(0xFF4B7359) else Color(0xFF2D4F38)
                drawCircle(color = outerDark, radius = r, center = Offset(cx, cy))
                drawCircle(color = rimColor, radius = r - 2.dp.toPx(), center = Offset(cx, cy), style = Stroke(2.dp.toPx()))

                // Concentric rings and centre axes
                drawCircle(colors.priceEmerald.copy(alpha = 0.45f), radius = r * 0.22f, center = Offset(cx, cy), style = Stroke(2.dp.toPx()))
                drawCircle(rimColor.copy(alpha = 0.28f), radius = r * 0.58f, center = Offset(cx, cy), style = Stroke(1.dp.toPx()))
                drawLine(rimColor.copy(alpha = 0.35f), Offset(cx - r*0.85f, cy), Offset(cx + r*0.85f, cy), 1.dp.toPx())
                drawLine(rimColor.copy(alpha = 0.35f), Offset(cx, cy - r*0.85f), Offset(cx, cy + r*0.85f), 1.dp.toPx())

                // Bubble position: roll (left/right) → X axis, pitch (front/back) → Y axis
                // Clamped to ±8° of tilt
                val rollNorm  = ( rollDeg  / 8.0).coerceIn(-1.0, 1.0).toFloat()
                // Pitch is negated because canvas y grows downward, so a positive pitch moves the
                // bubble up. For example, rollDeg 4° gives rollNorm 0.5, which places the bubble
                // 0.5 × 75.6dp ≈ 37.8dp right of centre. Any tilt past ±8° pins the bubble at
                // 0.72r, inside the 0.85r axis lines.
                val pitchNorm = (-pitchDeg / 8.0).coerceIn(-1.0, 1.0).toFloat()
                val bMax      = r * 0.72f
                val bx        = cx + rollNorm  * bMax
                val by        = cy + pitchNorm * bMax

                // The halo is drawn first, so the solid bubble and the dark dot paint over it. The
                // dot sits 4dp up and left of the bubble centre.
                drawCircle(statusC.copy(alpha = 0.24f), radius = 24.dp.toPx(), center = Offset(bx, by))
                drawCircle(statusC, radius = 15.dp.toPx(), center = Offset(bx, by))
                drawCircle(Color.Black.copy(alpha = 0.75f), radius = 5.dp.toPx(), center = Offset(bx - 4.dp.toPx(), by - 4.dp.toPx()))
            }
        }

        // Per-axis readouts
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The same advice functions used by the status strip are called again here, so each
            // box shows only its own axis.
            LevelAxisBox("SIDE TO SIDE", rollDeg, CaravanLevelCalculator.sideAdvice(rollDeg),
                Modifier.weight(1f))
            LevelAxisBox("FRONT TO BACK", pitchDeg, CaravanLevelCalculator.frontBackAdvice(pitchDeg),
                Modifier.weight(1f))
        }

        // Zero controls
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Zeroing stores the raw current readings, not the corrected ones. Pressing it again
            // therefore re-zeroes to the present raw position instead of stacking offsets, and the
            // corrected angles become 0.0 at once.
            AntennaChipButton("Zero Here (Flat)", true,
                { zeroRoll = currentRollDeg; zeroPitch = currentPitchDeg },
                Modifier.weight(1f))
            // Reset brings back raw sensor angles. Weight 0.8 makes this chip a little narrower
            // than the zero chip.
            AntennaChipButton("Reset Zero", false,
                { zeroRoll = 0.0; zeroPitch = 0.0 },
                Modifier.weight(0.8f))
        }
    }
}

/**
 * This box uses its own fixed ±1.0° test on a single axis, separate from the
 * CaravanLevelCalculator.isLevel check that sets the card's status. So 0.9° turns the border and
 * number green, while -1.2° does not.
 */
@Composable
private fun LevelAxisBox(
    title: String,
    degrees: Double,
    advice: String,
    modifier: Modifier = Modifier
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    val isLevel = abs(degrees) <= 1.0
    Column(
        modifier = modifier
            .clip(shapes.control)
            .background(colors.mutedWell)
            .border(1.dp, if (isLevel) colors.priceEmerald else colors.borderSubtle, shapes.control)
            .padding(10.dp),
        verticalArrangement   = Arrangement.spacedBy(4.dp),
        horizontalAlignment   = Alignment.CenterHorizontally,
    ) {
        Text(title, color = colors.sectionLabel, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
        // Only the magnitude is shown, so the direction comes from the advice text. Locale.US
        // keeps a dot as the decimal separator, and "tnum" gives tabular digits so the number
        // keeps its width as it changes. For example, -2.46 displays as 2.5°.
        Text(
            String.format(Locale.US, "%.1f°", abs(degrees)),
            color = if (isLevel) colors.priceEmerald else colors.textPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyLarge.copy(
                fontFeatureSettings = "tnum"
            )
        )
        Text(advice, color = colors.textSecondary, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    }
}
