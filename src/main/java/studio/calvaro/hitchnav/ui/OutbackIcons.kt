/*
 * Draws the app's icon set straight onto Compose canvases, with no image assets. Most icons go
 * through LineIcon, which sizes a square canvas and passes the icon lambda the side length s and
 * one shared stroke. Each lambda places every point as a fraction of s, often through the line
 * helper, so a shape looks the same at any size. The last four icons take their size from the
 * modifier and scale x and y separately, and VoiceWaveformBars is animated. Icons share no state,
 * and within one icon later draw calls paint over earlier ones.
 */
package studio.calvaro.hitchnav.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Outback vector icon set drawn on Canvas. Minimal composables — no icon assets.

/** Square canvas icon; hands [draw] the side length and a shared line stroke. */
@Composable
private fun LineIcon(
    size: Dp,
    modifier: Modifier,
    draw: DrawScope.(s: Float, stroke: Stroke) -> Unit,
) {
    // The size modifier is added after the caller's modifier. s comes from minDimension, so if the
    // canvas ends up non-square every fraction still fits inside the shorter side.
    Canvas(modifier = modifier.size(size)) {
        val s = this.size.minDimension
        // The stroke width is 8.5% of s. For example, 24.dp at density 2.0 gives s = 48 px and a
        // stroke of about 4.08 px. Butt caps end lines exactly at their endpoints, and miter joins
        // keep outline corners sharp.
        draw(s, Stroke(width = 0.085f * s, cap = StrokeCap.Butt, join = StrokeJoin.Miter))
    }
}

/** Line between two points given as fractions of [s]. */
private fun DrawScope.line(
    color: Color,
    s: Float,
    x1: Float,
    y1: Float,
    x2: Float,
    y2: Float,
    width: Float = 0.085f * s,
) {
    // Endpoints are fractions of s and are multiplied here. The default width is the same 0.085 *
    // s as the LineIcon stroke, so loose lines match stroked outlines drawn in the same icon.
    drawLine(
        color,
        Offset(x1 * s, y1 * s),
        Offset(x2 * s, y2 * s),
        strokeWidth = width,
        cap = StrokeCap.Butt,
    )
}

/** Chamfered-corner navigator arrow. */
@Composable
fun NavigatorIcon(
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
) = LineIcon(size, modifier) { s, _ ->
    val path = Path().apply {
        // This path is filled and the supplied stroke is ignored. The tip is at the top right, and
        // the inner vertex (0.46, 0.54) near the centre cuts the notch between the left and bottom
        // points.
        moveTo(0.85f * s, 0.12f * s)
        lineTo(0.15f * s, 0.46f * s)
        lineTo(0.46f * s, 0.54f * s)
        lineTo(0.54f * s, 0.88f * s)
        close()
    }
    drawPath(path, tint)
}

/** Folded map with fold lines. */
@Composable
fun MapFoldIcon(
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
) = LineIcon(size, modifier) { s, stroke ->
    val panel = Path().apply {
        // The outline zigzags along the top and bottom edges. The two fold lines drawn after it
        // run between the panel's own vertices at x 0.36 and x 0.64.
        moveTo(0.12f * s, 0.22f * s)
        lineTo(0.36f * s, 0.14f * s)
        lineTo(0.64f * s, 0.24f * s)
        lineTo(0.88f * s, 0.14f * s)
        lineTo(0.88f * s, 0.78f * s)
        lineTo(0.64f * s, 0.88f * s)
        lineTo(0.36f * s, 0.78f * s)
        lineTo(0.12f * s, 0.86f * s)
        close()
    }
    drawPath(panel, tint, style = stroke)
    line(tint, s, 0.36f, 0.14f, 0.36f, 0.78f)
    line(tint, s, 0.64f, 0.24f, 0.64f, 0.88f)
}

/** Trip planner route fork. */
@Composable
fun TripPlannerForkIcon(
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
) = LineIcon(size, modifier) { s, _ ->
    line(tint, s, 0.5f, 0.9f, 0.5f, 0.5f)
    // Both branches leave the trunk's junction at (0.5, 0.5) and end at mirrored points 0.28 to
    // either side.
    line(tint, s, 0.5f, 0.5f, 0.22f, 0.2f)
    line(tint, s, 0.5f, 0.5f, 0.78f, 0.2f)
    // Each branch end gets two 0.16-long strokes, one downward and one toward the centre, forming
    // a corner marker at the tip.
    line(tint, s, 0.22f, 0.2f, 0.22f, 0.36f)
    line(tint, s, 0.22f, 0.2f, 0.36f, 0.2f)
    line(tint, s, 0.78f, 0.2f, 0.78f, 0.36f)
    line(tint, s, 0.78f, 0.2f, 0.64f, 0.2f)
}

/** Fuel pump glyph. */
@Composable
fun FuelPumpIcon(
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
) = LineIcon(size, modifier) { s, stroke ->
    drawRoundRect(
        tint,
        topLeft = Offset(0.16f * s, 0.12f * s),
        size = Size(0.46f * s, 0.76f * s),
        cornerRadius = CornerRadius(0.04f * s, 0.04f * s),
        style = stroke,
    )
    // The window sits inside the body, which spans x 0.16 to 0.62 and y 0.12 to 0.88.
    drawRect(
        tint,
        topLeft = Offset(0.26f * s, 0.22f * s),
        size = Size(0.26f * s, 0.2f * s),
        style = stroke,
    )
    // The hose leaves the body's right edge at x 0.62 and drops at x 0.8. The base line sits at
    // the body's bottom, y 0.88, and extends past it on both sides.
    line(tint, s, 0.62f, 0.4f, 0.8f, 0.4f)
    line(tint, s, 0.8f, 0.4f, 0.8f, 0.72f)
    line(tint, s, 0.1f, 0.88f, 0.68f, 0.88f)
}

/** Camp tent glyph. */
@Composable
fun CampTentIcon(
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
) = LineIcon(size, modifier) { s, stroke ->
    val tent = Path().apply {
        // The triangle apex is centred at the top, and the base runs along y 0.84.
        moveTo(0.5f * s, 0.14f * s)
        lineTo(0.9f * s, 0.84f * s)
        lineTo(0.1f * s, 0.84f * s)
        close()
    }
    drawPath(tent, tint, style = stroke)
    // The door is a vertical line from the base centre up to 0.52, plus a diagonal back down to
    // the base at x 0.36, giving an open flap.
    line(tint, s, 0.5f, 0.84f, 0.5f, 0.52f)
    line(tint, s, 0.5f, 0.52f, 0.36f, 0.84f)
}

/** GPS path / trail glyph. */
@Composable
fun TracerPathIcon(
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
) = LineIcon(size, modifier) { s, stroke ->
    val path = Path().apply {
        // Two cubic segments meet at the centre (0.5, 0.5) and form an S. The path is left open,
        // so the stroke does not join its ends.
        moveTo(0.3f * s, 0.14f * s)
        cubicTo(0.8f * s, 0.2f * s, 0.8f * s, 0.46f * s, 0.5f * s, 0.5f * s)
        cubicTo(0.2f * s, 0.54f * s, 0.2f * s, 0.8f * s, 0.7f * s, 0.86f * s)
    }
    drawPath(path, tint, style = stroke)
    // The filled dots sit exactly on the path's start and end points.
    drawCircle(tint, radius = 0.07f * s, center = Offset(0.3f * s, 0.14f * s))
    drawCircle(tint, radius = 0.07f * s, center = Offset(0.7f * s, 0.86f * s))
}

/** Tower + radiating coverage arcs. */
@Composable
fun CoverageTowerIcon(
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
) = LineIcon(size, modifier) { s, stroke ->
    line(tint, s, 0.5f, 0.42f, 0.3f, 0.9f)
    // The legs spread from the apex at (0.5, 0.42) to feet at x 0.3 and 0.7, with a crossbar at y
    // 0.7.
    line(tint, s, 0.5f, 0.42f, 0.7f, 0.9f)
    line(tint, s, 0.38f, 0.7f, 0.62f, 0.7f)
    drawCircle(tint, radius = 0.06f * s, center = Offset(0.5f * s, 0.36f * s))
    // Compose measures arc angles in degrees clockwise from the positive x axis, so 215 to 325 is
    // a 110-degree arc centred on 270, pointing straight up. This box spans 0.26 to 0.74 by 0.12
    // to 0.60, so its centre is (0.5, 0.36), the tower head.
    drawArc(
        tint,
        startAngle = 215f,
        sweepAngle = 110f,
        useCenter = false,
        topLeft = Offset(0.26f * s, 0.12f * s),
        size = Size(0.48f * s, 0.48f * s),
        style = stroke,
    )
    // This box's centre is (0.1 + 0.4, -0.04 + 0.4) = (0.5, 0.36), so this arc is concentric with
    // the inner one at radius 0.4 instead of 0.24.
    drawArc(
        tint,
        startAngle = 215f,
        sweepAngle = 110f,
        useCenter = false,
        topLeft = Offset(0.1f * s, -0.04f * s),
        size = Size(0.8f * s, 0.8f * s),
        style = stroke,
    )
}

/** Rig / vehicle glyph with two wheels. */
@Composable
fun GarageRigIcon(
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
) = LineIcon(size, modifier) { s, stroke ->
    drawRoundRect(
        tint,
        topLeft = Offset(0.1f * s, 0.26f * s),
        size = Size(0.5f * s, 0.4f * s),
        cornerRadius = CornerRadius(0.05f * s, 0.05f * s),
        style = stroke,
    )
    // The body spans x 0.1 to 0.6 and y 0.26 to 0.66. The bonnet steps out from its right edge at
    // y 0.52 to x 0.88 and drops to the chassis line, which runs along the body's bottom.
    line(tint, s, 0.6f, 0.52f, 0.88f, 0.52f)
    line(tint, s, 0.88f, 0.52f, 0.88f, 0.66f)
    line(tint, s, 0.1f, 0.66f, 0.88f, 0.66f)
    // The wheel centres at y 0.78 with radius 0.07 put the tops at 0.71, just under the chassis
    // line at 0.66.
    drawCircle(tint, radius = 0.07f * s, center = Offset(0.3f * s, 0.78f * s), style = stroke)
    drawCircle(tint, radius = 0.07f * s, center = Offset(0.74f * s, 0.78f * s), style = stroke)
}

/** Reception dish glyph. */
@Composable
fun AntennaDishIcon(
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
) = LineIcon(size, modifier) { s, stroke ->
    drawCircle(tint, radius = 0.06f * s, center = Offset(0.5f * s, 0.46f * s))
    // The mast runs from the hub down to the base, where a 0.32-wide foot line is drawn.
    line(tint, s, 0.5f, 0.46f, 0.5f, 0.9f)
    line(tint, s, 0.34f, 0.9f, 0.66f, 0.9f)
    // The box centre is (0.28 + 0.22, 0.24 + 0.22) = (0.5, 0.46), the hub. The outer arc's box
    // also centres there, so both arcs are concentric, at radii 0.22 and 0.4.
    drawArc(
        tint,
        startAngle = 215f,
        sweepAngle = 110f,
        useCenter = false,
        topLeft = Offset(0.28f * s, 0.24f * s),
        size = Size(0.44f * s, 0.44f * s),
        style = stroke,
    )
    drawArc(
        tint,
        startAngle = 215f,
        sweepAngle = 110f,
        useCenter = false,
        topLeft = Offset(0.1f * s, 0.06f * s),
        size = Size(0.8f * s, 0.8f * s),
        style = stroke,
    )
}

/** Settings gear. */
@Composable
fun SettingsGearIcon(
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
) = LineIcon(size, modifier) { s, stroke ->
    val c = Offset(0.5f * s, 0.5f * s)
    // Eight teeth sit 45 degrees apart. The angle is in radians, and y grows downward, so i = 2
    // (pi/2) points a tooth straight down.
    for (i in 0 until 8) {
        val angle = (i * Math.PI / 4).toFloat()
        val inner = 0.3f * s
        val outer = 0.42f * s
        // Polar to Cartesian: a1 is at the inner radius 0.3 and a2 at the outer radius 0.42, on
        // the same ray.
        val a1 = Offset(c.x + inner * kotlin.math.cos(angle), c.y + inner * kotlin.math.sin(angle))
        val a2 = Offset(c.x + outer * kotlin.math.cos(angle), c.y + outer * kotlin.math.sin(angle))
        // Teeth use a 0.12 width, wider than the shared stroke, so they read as blocks rather than
        // spokes.
        drawLine(tint, a1, a2, strokeWidth = 0.12f * s, cap = StrokeCap.Butt)
    }
    // The outlined ring at radius 0.24 is drawn after the teeth. The filled hub of radius 0.08
    // marks the centre.
    drawCircle(tint, radius = 0.24f * s, center = c, style = stroke)
    drawCircle(tint, radius = 0.08f * s, center = c)
}

/** Chevron right. */
@Composable
fun ChevronRightIcon(
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
) = LineIcon(size, modifier) { s, _ ->
    val s60 = 0.10f * s
    // s60 is 0.10 * s, slightly heavier than the default 0.085. The two strokes meet at (0.66,
    // 0.5), so the chevron points right.
    line(tint, s, 0.36f, 0.2f, 0.66f, 0.5f, s60)
    line(tint, s, 0.66f, 0.5f, 0.36f, 0.8f, s60)
}

/** Back arrow. */
@Composable
fun BackArrowIcon(
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
) = LineIcon(size, modifier) { s, _ ->
    line(tint, s, 0.85f, 0.5f, 0.18f, 0.5f)
    // The shaft runs from the right to the tip at (0.18, 0.5). Each head stroke rises or falls
    // 0.28 back toward the right.
    line(tint, s, 0.18f, 0.5f, 0.46f, 0.22f)
    line(tint, s, 0.18f, 0.5f, 0.46f, 0.78f)
}

/** Clock glyph. */
@Composable
fun ClockGlyphIcon(
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
) = LineIcon(size, modifier) { s, stroke ->
    drawCircle(tint, 0.4f * s, Offset(0.5f * s, 0.5f * s), style = stroke)
    // drawCircle takes the radius and centre positionally here. The hands both start at the
    // centre: one goes straight up to 0.28, the other down and right to (0.66, 0.6).
    line(tint, s, 0.5f, 0.28f, 0.5f, 0.5f)
    line(tint, s, 0.5f, 0.5f, 0.66f, 0.6f)
}

/** Compass glyph. */
@Composable
fun CompassGlyphIcon(
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
) = LineIcon(size, modifier) { s, stroke ->
    drawCircle(tint, 0.4f * s, Offset(0.5f * s, 0.5f * s), style = stroke)
    // The filled needle is a rhombus centred on (0.5, 0.5). Its tips (0.64, 0.36) and (0.36, 0.64)
    // lie on one diagonal and its waist points on the other.
    drawPath(
        Path().apply {
            moveTo(0.64f * s, 0.36f * s)
            lineTo(0.54f * s, 0.54f * s)
            lineTo(0.36f * s, 0.64f * s)
            lineTo(0.46f * s, 0.46f * s)
            close()
        },
        tint,
    )
}

/** Industrial microphone. */
@Composable
fun MicIndustrialIcon(
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 28.dp,
) = LineIcon(size, modifier) { s, stroke ->
    drawRoundRect(
        tint,
        topLeft = Offset(0.36f * s, 0.10f * s),
        size = Size(0.28f * s, 0.50f * s),
        cornerRadius = CornerRadius(0.14f * s, 0.14f * s),
    )
    // The capsule above is filled, and its corner radius 0.14 is half its 0.28 width, so both ends
    // are full semicircles. This arc starts at 0 degrees (3 o'clock) and sweeps 180 degrees
    // clockwise through 6 o'clock, forming the U-shaped holder. Its box bottom at 0.74 is where
    // the stand line starts.
    drawArc(
        tint,
        startAngle = 0f,
        sweepAngle = 180f,
        useCenter = false,
        topLeft = Offset(0.24f * s, 0.34f * s),
        size = Size(0.52f * s, 0.40f * s),
        style = stroke,
    )
    line(tint, s, 0.5f, 0.74f, 0.5f, 0.90f)
    line(tint, s, 0.34f, 0.90f, 0.66f, 0.90f)
}

/** Keyboard glyph. */
@Composable
fun KeyboardGlyphIcon(
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
) = LineIcon(size, modifier) { s, stroke ->
    drawRoundRect(
        tint,
        topLeft = Offset(0.08f * s, 0.24f * s),
        size = Size(0.84f * s, 0.52f * s),
        cornerRadius = CornerRadius(0.05f * s, 0.05f * s),
        style = stroke,
    )
    // The key dots sit at x = 0.24 + i * 0.17, which is 0.24, 0.41, 0.58 and 0.75, along one row
    // at y 0.42 inside the frame that spans x 0.08 to 0.92.
    for (i in 0 until 4) {
        drawCircle(
            tint,
            radius = 0.03f * s,
            center = Offset((0.24f + i * 0.17f) * s, 0.42f * s),
        )
    }
    // The space bar is a single stroke on a lower row.
    line(tint, s, 0.28f, 0.62f, 0.72f, 0.62f)
}

/** Close / cancel glyph. */
@Composable
fun CloseGlyphIcon(
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 18.dp,
) = LineIcon(size, modifier) { s, _ ->
    line(tint, s, 0.24f, 0.24f, 0.76f, 0.76f)
    // The two diagonals of the square from 0.24 to 0.76 cross at the centre.
    line(tint, s, 0.76f, 0.24f, 0.24f, 0.76f)
}

/** Sun glyph. */
@Composable
fun SunGlyphIcon(
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
) = LineIcon(size, modifier) { s, _ ->
    drawCircle(tint, 0.21f * s, Offset(0.5f * s, 0.5f * s))
    // The degree steps are converted to radians for cos and sin.
    for (i in 0 until 8) {
        val a = i * 45.0 * Math.PI / 180.0
        val cx = kotlin.math.cos(a).toFloat()
        val sy = kotlin.math.sin(a).toFloat()
        // The ray endpoints are fractions that line multiplies by s, running from radius 0.32 to
        // 0.45 around the centre. For example, i = 2 gives cos about 0 and sin 1, so the ray goes
        // from (0.5, 0.82) to (0.5, 0.95), straight down.
        line(
            tint,
            s,
            cx * 0.32f + 0.5f,
            sy * 0.32f + 0.5f,
            cx * 0.45f + 0.5f,
            sy * 0.45f + 0.5f,
            0.095f * s,
        )
    }
}

/** Moon glyph. */
@Composable
fun MoonGlyphIcon(
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
) = LineIcon(size, modifier) { s, _ ->
    val path = Path().apply {
        // Two cubics trace the outer edge from the top tip around the left to the lower tip at
        // (0.82, 0.76). Two more come back along the inner edge to the start. The closed shape is
        // filled as a crescent.
        moveTo(0.66f * s, 0.14f * s)
        cubicTo(0.36f * s, 0.16f * s, 0.16f * s, 0.4f * s, 0.22f * s, 0.66f * s)
        cubicTo(0.28f * s, 0.86f * s, 0.54f * s, 0.92f * s, 0.82f * s, 0.76f * s)
        cubicTo(0.56f * s, 0.78f * s, 0.42f * s, 0.64f * s, 0.44f * s, 0.42f * s)
        cubicTo(0.46f * s, 0.28f * s, 0.54f * s, 0.2f * s, 0.66f * s, 0.14f * s)
        close()
    }
    drawPath(path, tint)
}

/** GPS crosshair. */
@Composable
fun GpsCrosshairIcon(
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 22.dp,
) = LineIcon(size, modifier) { s, stroke ->
    val c = Offset(0.5f * s, 0.5f * s)
    // The ring of radius 0.28 spans 0.22 to 0.78. Each tick below runs from 0.08 to the ring's
    // edge (or from the ring to 0.92), one per side.
    drawCircle(tint, radius = 0.28f * s, center = c, style = stroke)
    drawCircle(tint, radius = 0.09f * s, center = c)
    line(tint, s, 0.5f, 0.08f, 0.5f, 0.22f)
    line(tint, s, 0.5f, 0.78f, 0.5f, 0.92f)
    line(tint, s, 0.08f, 0.5f, 0.22f, 0.5f)
    line(tint, s, 0.78f, 0.5f, 0.92f, 0.5f)
}

/** Map layers glyph. */
@Composable
fun MapLayersIcon(
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 22.dp,
) = LineIcon(size, modifier) { s, stroke ->
    val top = Path().apply {
        moveTo(0.5f * s, 0.14f * s)
        lineTo(0.86f * s, 0.34f * s)
        lineTo(0.5f * s, 0.54f * s)
        lineTo(0.14f * s, 0.34f * s)
        close()
    }
    drawPath(top, tint, style = stroke)
    // The lower layers are open V shapes, so only their two sides are stroked. Each sits 0.18
    // below the previous one, and the middle one starts at 0.54, level with the diamond's bottom
    // point.
    val mid = Path().apply {
        moveTo(0.16f * s, 0.54f * s)
        lineTo(0.5f * s, 0.72f * s)
        lineTo(0.84f * s, 0.54f * s)
    }
    drawPath(mid, tint, style = stroke)
    val bot = Path().apply {
        moveTo(0.16f * s, 0.72f * s)
        lineTo(0.5f * s, 0.9f * s)
        lineTo(0.84f * s, 0.72f * s)
    }
    drawPath(bot, tint, style = stroke)
}

/** Horizontal triple-dot ellipsis. */
@Composable
fun MoreDotsIcon(
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
) = LineIcon(size, modifier) { s, _ ->
    val r = 0.085f * s
    // The dot radius uses the same 0.085 fraction as the line stroke. Centres are evenly spaced
    // 0.28 apart.
    drawCircle(tint, r, Offset(0.22f * s, 0.5f * s))
    drawCircle(tint, r, Offset(0.5f * s, 0.5f * s))
    drawCircle(tint, r, Offset(0.78f * s, 0.5f * s))
}

/**
 * Mini 7-bar voice waveform. Reacts to RMS dB when listening,
 * pulses softly when thinking, and idles static otherwise.
 */
@Composable
fun VoiceWaveformBars(
    isListening: Boolean,
    isThinking: Boolean,
    rmsDb: Float,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // The transition runs for as long as this composable is shown, whatever the flags. Phase rises
    // linearly from 0 to 1 every 900 ms and then restarts. Because phase is scaled by 2 pi inside
    // sin, the jump from 1 back to 0 gives the same sine value, so the motion does not stutter.
    val transition = rememberInfiniteTransition(label = "wave")
    val phase = transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart),
        label = "wavePhase",
    )

    val db = rmsDb
    // Maps rmsDb onto a bar scale: 4 dB gives (4 + 2) / 12 = 0.5. Anything at or below -0.2 dB
    // clamps to 0.15, and anything at or above 10 dB clamps to 1.
    val normalized = ((db + 2f) / 12f).coerceIn(0.15f, 1f)

    // These are the idle heights as fractions of the canvas height.
    val staticPattern = floatArrayOf(0.25f, 0.45f, 0.70f, 0.45f, 0.70f, 0.45f, 0.25f)

    Canvas(modifier = modifier) {
        val barCount = staticPattern.size
        // Seven bars with equal gaps between them need 13 slots. For a width of 130 px, barW = 10,
        // the bars start at 0, 20, ..., 120, and the last one ends at the right edge.
        val barW = size.width / (barCount * 2 - 1)
        for (i in 0 until barCount) {
            // Listening is checked first, so it wins when both flags are true. phase.value is read
            // only inside this draw block.
            val mod = if (isListening) {
                // Each bar is offset 0.9 radians from its neighbour, so the peaks travel across
                // the row. abs keeps the wave in 0 to 1, and the result spans 0.2 to 1.0 times the
                // normalized level.
                val wave = kotlin.math.abs(kotlin.math.sin((phase.value * 2 * Math.PI + i * 0.9).toFloat()))
                (wave * 0.8f + 0.2f) * normalized
            } else if (isThinking) {
                // Thinking uses a smaller 0.5-radian offset and ignores rmsDb, giving heights from
                // 0.25 to 0.65.
                val wave = kotlin.math.abs(kotlin.math.sin((phase.value * 2 * Math.PI + i * 0.5).toFloat()))
                0.25f + wave * 0.4f
            } else {
                staticPattern[i]
            }
            // The floor keeps bars visible. For example, listening at a normalized level of 0.15
            // with a wave of 0 gives 0.2 * 0.15 = 0.03, which is raised to 0.12.
            val h = size.height * mod.coerceIn(0.12f, 1f)
            // Each bar is centred vertically.
            val top = (size.height - h) / 2f
            // Bar i sits in every other slot, at x = i * 2 * barW.
            drawRect(
                color,
                topLeft = Offset(i * barW * 2, top),
                size = Size(barW, h),
            )
        }
    }
}

/** Small medical cross. */
@Composable
fun MedicalCrossIcon(
    tint: Color,
    modifier: Modifier = Modifier.size(24.dp),
) {
    // Unlike the LineIcon icons, this one takes its size from the modifier, which defaults to
    // 24.dp. Width and height are scaled separately, so a non-square canvas stretches the cross.
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // The arm width is 24% of the width, and the corner radius is 35% of that. For example, at
        // 48 x 48 px, arm = 11.52 and the radius is about 4.03. The vertical bar spans x 18.24 to
        // 29.76 and y 6.72 to 41.28.
        val arm = w * 0.24f
        val thickness = arm * 0.35f
        drawRoundRect(
            tint,
            topLeft = Offset((w - arm) / 2f, h * 0.14f),
            size = Size(arm, h * 0.72f),
            cornerRadius = CornerRadius(thickness, thickness),
        )
        // The horizontal bar takes its height from the same width-based arm and is centred on (h -
        // arm) / 2, so the two bars cross at the centre.
        drawRoundRect(
            tint,
            topLeft = Offset(w * 0.14f, (h - arm) / 2f),
            size = Size(w * 0.72f, arm),
            cornerRadius = CornerRadius(thickness, thickness),
        )
    }
}

/** Shield glyph with a check mark. */
@Composable
fun GuardianShieldIcon(
    tint: Color,
    modifier: Modifier = Modifier.size(24.dp),
) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // The stroke width scales with the width only, even when the height differs.
        val stroke = Stroke(0.09f * w, cap = StrokeCap.Butt, join = StrokeJoin.Miter)
        val shield = Path().apply {
            // The outline goes from the top centre out along straight shoulders to y 0.26, down
            // the sides to 0.6, and then through two quadratic curves that meet at the bottom
            // point (0.5, 0.9).
            moveTo(w * 0.5f, h * 0.12f)
            lineTo(w * 0.84f, h * 0.26f)
            lineTo(w * 0.8f, h * 0.60f)
            quadraticBezierTo(w * 0.7f, h * 0.82f, w * 0.5f, h * 0.9f)
            quadraticBezierTo(w * 0.3f, h * 0.82f, w * 0.2f, h * 0.6f)
            lineTo(w * 0.16f, h * 0.26f)
            close()
        }
        drawPath(shield, tint, style = stroke)
        // The check is an open path of two strokes meeting at (0.47, 0.63), so no closing edge is
        // drawn.
        val check = Path().apply {
            moveTo(w * 0.36f, h * 0.52f)
            lineTo(w * 0.47f, h * 0.63f)
            lineTo(w * 0.66f, h * 0.42f)
        }
        drawPath(check, tint, style = stroke)
    }
}

/** Two-person camp mate glyph. */
@Composable
fun CampMateHandIcon(
    tint: Color,
    modifier: Modifier = Modifier.size(24.dp),
) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val stroke = Stroke(0.085f * w, cap = StrokeCap.Butt, join = StrokeJoin.Miter)
        // The left head is larger (radius 0.12) and the right one is smaller and slightly lower,
        // suggesting depth.
        drawCircle(tint, radius = w * 0.12f, center = Offset(w * 0.35f, h * 0.3f), style = stroke)
        drawCircle(tint, radius = w * 0.10f, center = Offset(w * 0.68f, h * 0.34f), style = stroke)
        // Each shoulder is two quadratic curves peaking under its head's x and is left open, so
        // only the curve is stroked. The left ends at 0.56 and the right starts at 0.54, so they
        // overlap.
        val left = Path().apply {
            moveTo(w * 0.14f, h * 0.78f)
            quadraticBezierTo(w * 0.18f, h * 0.54f, w * 0.35f, h * 0.54f)
            quadraticBezierTo(w * 0.52f, h * 0.54f, w * 0.56f, h * 0.78f)
        }
        val right = Path().apply {
            moveTo(w * 0.54f, h * 0.78f)
            quadraticBezierTo(w * 0.57f, h * 0.58f, w * 0.70f, h * 0.58f)
            quadraticBezierTo(w * 0.83f, h * 0.58f, w * 0.86f, h * 0.78f)
        }
        drawPath(left, tint, style = stroke)
        drawPath(right, tint, style = stroke)
    }
}

/** UHF / radio glyph. */
@Composable
fun UhfRadioIcon(
    tint: Color,
    modifier: Modifier = Modifier.size(24.dp),
) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val stroke = Stroke(0.085f * w, cap = StrokeCap.Butt, join = StrokeJoin.Miter)
        // The antenna ends at 0.36 of the height, exactly where the body's top edge begins.
        drawLine(
            tint,
            Offset(w * 0.36f, h * 0.12f),
            Offset(w * 0.36f, h * 0.36f),
            strokeWidth = 0.085f * w,
            cap = StrokeCap.Butt,
        )
        drawRoundRect(
            tint,
            topLeft = Offset(w * 0.24f, h * 0.36f),
            size = Size(w * 0.44f, h * 0.52f),
            cornerRadius = CornerRadius(w * 0.10f, w * 0.10f),
            style = stroke,
        )
        // The two grille lines use a thinner 0.07 width than the outline.
        drawLine(
            tint,
            Offset(w * 0.34f, h * 0.50f),
            Offset(w * 0.58f, h * 0.50f),
            strokeWidth = w * 0.07f,
            cap = StrokeCap.Butt,
        )
        drawLine(
            tint,
            Offset(w * 0.34f, h * 0.62f),
            Offset(w * 0.58f, h * 0.62f),
            strokeWidth = w * 0.07f,
            cap = StrokeCap.Butt,
        )
        // -45 to +45 degrees is a 90-degree arc centred on 3 o'clock, so it faces right. Its box
        // centres on (0.69, 0.31), beside the antenna.
        drawArc(
            tint,
            startAngle = -45f,
            sweepAngle = 90f,
            useCenter = false,
            topLeft = Offset(w * 0.54f, h * 0.16f),
            size = Size(w * 0.30f, h * 0.30f),
            style = stroke,
        )
    }
}

/** Bush telegraph glyph: framed panel on two legs with text lines. */
@Composable
fun BushTelegraphIcon(
    tint: Color,
    modifier: Modifier = Modifier.size(24.dp),
) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val stroke = Stroke(0.085f * w, cap = StrokeCap.Butt, join = StrokeJoin.Miter)
        // The panel's bottom is at 0.18 + 0.56 = 0.74 of the height, which is where both legs
        // begin.
        drawRoundRect(
            tint,
            topLeft = Offset(w * 0.14f, h * 0.18f),
            size = Size(w * 0.72f, h * 0.56f),
            cornerRadius = CornerRadius(w * 0.09f, w * 0.09f),
            style = stroke,
        )
        // The legs run from the panel's bottom edge down to 0.9, at x 0.30 and 0.70.
        drawLine(
            tint,
            Offset(w * 0.30f, h * 0.74f),
            Offset(w * 0.30f, h * 0.90f),
            strokeWidth = 0.085f * w,
            cap = StrokeCap.Butt,
        )
        drawLine(
            tint,
            Offset(w * 0.70f, h * 0.74f),
            Offset(w * 0.70f, h * 0.90f),
            strokeWidth = 0.085f * w,
            cap = StrokeCap.Butt,
        )
        // The text lines are thinner (0.07), and the second one ends at 0.62, shorter than the
        // first.
        drawLine(
            tint,
            Offset(w * 0.26f, h * 0.36f),
            Offset(w * 0.74f, h * 0.36f),
            strokeWidth = w * 0.07f,
            cap = StrokeCap.Butt,
        )
        drawLine(
            tint,
            Offset(w * 0.26f, h * 0.52f),
            Offset(w * 0.62f, h * 0.52f),
            strokeWidth = w * 0.07f,
            cap = StrokeCap.Butt,
        )
    }
}
