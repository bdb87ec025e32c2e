/*
 * Turns the phone's motion sensors into heading, pitch and roll, and draws three Compose dials
 * from angles the callers pass in. rememberAntennaOrientation picks either the fused rotation
 * vector or the accelerometer and magnetometer pair. It listens only while the lifecycle is
 * resumed and turns each event into a rotation matrix. remapMatrixForDisplayRotation lines that
 * matrix up with the current screen rotation before the angles are read out. FtaCompassDial and
 * VastSkySightHelper compare a target bearing, and for the sky helper an elevation, with the
 * current readings, switch to an aligned look inside a fixed tolerance and print turn or tilt
 * hints. LnbSkewDialGraphic only draws a given skew angle and reads no sensors.
 */
package studio.calvaro.hitchnav.tools.antenna

import android.content.Context
import android.graphics.Paint
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.view.Surface
import android.view.WindowManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import studio.calvaro.hitchnav.tools.tracer.TracerGeometry
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/**
 * Shared graphical dial composables and sensor orientation helpers used by the antenna aiming layouts.
 */

// ---------------------------------------------------------------------------
// Sensor Package & Orientation Engine
// ---------------------------------------------------------------------------

@Composable
internal fun rememberAntennaOrientation(): AntennaSensorState {
    // Returns the latest orientation as a plain value. Because it is read from a remembered
    // MutableState, each sensor update recomposes the caller. The effect below is keyed on context
    // and lifecycle owner, so changing either tears down the listener and builds a new one.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The state survives recomposition but not leaving the composition. It starts from the default
    // AntennaSensorState until the first usable sensor event arrives.
    val sensorState = remember { mutableStateOf(AntennaSensorState()) }

    DisposableEffect(context, lifecycleOwner) {
        // The safe cast gives null when the system has no sensor service, and that case is
        // reported as unavailable below.
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        // The fused rotation vector is only used when the device has a gyroscope.
        val rotationVectorSensor = if (sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
            sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        } else {
            null
        }
        // Fallback: accelerometer (gravity) + magnetometer (compass) when rotation vector is absent.
        val accelerometerSensor =
            if (rotationVectorSensor == null && sensorManager != null) {
                // The accelerometer and magnetometer are looked up only when no rotation vector
                // sensor was chosen, so at most one of the two paths is ever registered.
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            } else {
                null
            }
        val magnetometerSensor =
            if (rotationVectorSensor == null && sensorManager != null) {
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
            } else {
                null
            }

        // Reports the sensors as unavailable when there is no manager, or when there is no
        // rotation vector and either fallback sensor is missing. Past this check, sensorManager is
        // smart-cast to non-null for the nested functions.
        if (sensorManager == null ||
            (
                rotationVectorSensor == null &&
                    (accelerometerSensor == null || magnetometerSensor == null)
            )
        ) {
            sensorState.value = AntennaSensorState(hasCompassSensor = false)
            // Nothing was registered, so the dispose block has nothing to undo.
            return@DisposableEffect onDispose {}
        }

        val listener =
            object : SensorEventListener {
                // The most recent raw readings of the fallback path. Each event brings only one of
                // the two sensors, so both are kept between events to build a matrix.
                private var gravityValues: FloatArray? = null
                private var geomagneticValues: FloatArray? = null

                override fun onSensorChanged(event: SensorEvent) {
                    // A fresh 3x3 matrix, as nine floats in row-major order, is filled for each
                    // event, so a failed event never reuses an older result.
                    val rotationMatrix = FloatArray(9)
                    var isMatrixUpdated = false

                    if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
                        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                        isMatrixUpdated = true
                    } else if (
                        event.sensor.type == Sensor.TYPE_ACCELEROMETER ||
                        event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD
                    ) {
                        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                            // The values are cloned because the framework may reuse the event's
                            // array after this callback returns.
                            gravityValues = event.values.clone()
                        } else {
                            geomagneticValues = event.values.clone()
                        }
                        // The fallback path stays silent until both a gravity and a magnetic
                        // reading have arrived at least once, so the first event alone never
                        // updates the state.
                        val gravity = gravityValues ?: return
                        val geomagnetic = geomagneticValues ?: return
                        // getRotationMatrix reports false when it cannot resolve a matrix from the
                        // pair, for example when gravity is too weak, as in free fall. The check
                        // below then drops the event.
                        isMatrixUpdated = SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)
                    } else {
                        // unsupported
                        return
                    }

                    if (!isMatrixUpdated) return

                    // Remap coordinates based on current display rotation (portrait, landscape, etc.)
                    val remappedMatrix = FloatArray(9)
                    // Without this remap, turning the phone to landscape would shift the reported
                    // heading by the screen rotation, because the matrix is relative to the
                    // device's natural axes.
                    remapMatrixForDisplayRotation(context, rotationMatrix, remappedMatrix)

                    // Extract orientation angles in radians:
                    // index 0 -> azimuth / yaw rotation around z-axis
                    // index 1 -> pitch / rotation around x-axis
                    // index 2 -> roll / rotation around y-axis
                    val orientationAngles = FloatArray(3)
                    // getOrientation gives azimuth and roll in -π..π and pitch in -π/2..π/2, all
                    // in radians.
                    SensorManager.getOrientation(remappedMatrix, orientationAngles)

                    // Convert azimuth from radians to degrees in the range 0..360
                    val azimuth = Math.toDegrees(orientationAngles[0].toDouble())
                    // Maps the signed azimuth onto 0 to 360. For example, -90° becomes (−90 + 360)
                    // % 360 = 270°, and 45° stays 45.
                    val normalizedAzimuth = (azimuth + 360.0) % 360.0

                    // Pitch and roll are passed on in degrees with their signs as getOrientation
                    // gives them, without normalising.
                    val pitch = Math.toDegrees(orientationAngles[1].toDouble())
                    val roll = Math.toDegrees(orientationAngles[2].toDouble())

                    // The whole state object is replaced rather than changed in place, so Compose
                    // sees a new value and recomposes the readers.
                    sensorState.value =
                        AntennaSensorState(
                            magneticHeadingDeg = normalizedAzimuth,
                            elevationTiltDeg = pitch,
                            rollTiltDeg = roll,
                            compassAccuracy = sensorState.value.compassAccuracy,
                        )
                }

                // The compass's accuracy (or the fused sensor's) is kept for the calibration hint.
                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
                    if (sensor?.type == Sensor.TYPE_ACCELEROMETER) return
                    val level = when (accuracy) {
                        SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> Accuracy.HIGH
                        SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> Accuracy.MEDIUM
                        SensorManager.SENSOR_STATUS_ACCURACY_LOW -> Accuracy.LOW
                        SensorManager.SENSOR_STATUS_UNRELIABLE -> Accuracy.UNRELIABLE
                        else -> Accuracy.UNKNOWN
                    }
                    sensorState.value = sensorState.value.copy(compassAccuracy = level)
                }
            }

        // Tracks whether the listener is registered, so registering and unregistering can each be
        // called any number of times and take effect only once.
        var isRegistered = false

        fun registerSensors() {
            if (isRegistered) return
            isRegistered = true
            if (rotationVectorSensor != null) {
                // SENSOR_DELAY_UI asks for a rate suited to screen updates rather than the fastest
                // one.
                sensorManager.registerListener(listener, rotationVectorSensor, SensorManager.SENSOR_DELAY_UI)
            } else {
                // The same listener object gets both fallback sensors and tells them apart by
                // event.sensor.type.
                sensorManager.registerListener(listener, accelerometerSensor, SensorManager.SENSOR_DELAY_UI)
                sensorManager.registerListener(listener, magnetometerSensor, SensorManager.SENSOR_DELAY_UI)
            }
        }

        fun unregisterSensors() {
            if (!isRegistered) return
            isRegistered = false
            // One call removes the listener from every sensor it was registered for, on either
            // path.
            sensorManager.unregisterListener(listener)
        }

        // Sensors run only between ON_RESUME and ON_PAUSE, so nothing is read while the screen is
        // in the background.
        val observer =
            LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> registerSensors()
                    Lifecycle.Event.ON_PAUSE -> unregisterSensors()
                    else -> {}
                }
            }

        // Adding an observer to an already resumed lifecycle replays the catch-up events,
        // including ON_RESUME. Together with the explicit call below, the isRegistered guard makes
        // whichever runs second a no-op.
        lifecycleOwner.lifecycle.addObserver(observer)
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            registerSensors()
        }

        // Unregisters before removing the observer, so leaving the composition while resumed still
        // stops the sensors.
        onDispose {
            unregisterSensors()
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    return sensorState.value
}

/**
 * Remaps the rotation matrix for the current display rotation relative to the default portrait orientation.
 */
internal fun remapMatrixForDisplayRotation(context: Context, inR: FloatArray, outR: FloatArray) {
    // Reads the display rotation through the API for the running SDK level. Any exception or
    // missing display falls back to 0, which is treated as the natural orientation.
    val rotation = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.display?.rotation
        } else {
            @Suppress("DEPRECATION")
            (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay?.rotation
        }
    }.getOrNull() ?: 0
    // Picks which device axes become the new X and Y. For ROTATION_90, the screen's X axis is the
    // device's Y axis and the screen's Y axis is the device's negative X axis.
    val (x, y) =
        when (rotation) {
            Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
            Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
            Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
            else -> {
                // Natural orientation, or any unknown value, needs no remap, so the input is
                // copied unchanged. The caller always gets a filled output either way.
                System.arraycopy(inR, 0, outR, 0, 9)
                return
            }
        }
    // remapCoordinateSystem returns false for axis pairs it rejects. Copying the input then keeps
    // the output usable instead of leaving it zeroed.
    if (!SensorManager.remapCoordinateSystem(inR, x, y, outR)) {
        System.arraycopy(inR, 0, outR, 0, 9)
    }
}

// ---------------------------------------------------------------------------
// Graphical Dials (Canvas Drawings)
// ---------------------------------------------------------------------------

@Composable
fun FtaCompassDial(
    targetMagneticDeg: Double,
    targetTrueDeg: Double,
    currentHeadingDeg: Double?,
    towerName: String,
    modifier: Modifier = Modifier
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes

    // Null when no heading is known. Otherwise it is the signed angle from the phone's heading to
    // the magnetic target, and the code below reads a positive value as turn right.
    val relativeArrowAngleNullable =
        currentHeadingDeg?.let { TracerGeometry.relativeArrowAngleDegrees(targetMagneticDeg, it) }
    // Aligned means within 5° either way. For example, a target at 120° with a heading of 117°
    // gives a relative angle of about 3° and counts as aligned. Without a heading, it is never
    // aligned.
    val isAligned = relativeArrowAngleNullable != null && kotlin.math.abs(relativeArrowAngleNullable) <= 5.0

    // Alignment switches every tint at once: ring, ticks, arrow, fill and border width.
    val dialTint = if (isAligned) colors.priceEmerald else colors.forestEucalyptus
    val arrowTint = if (isAligned) colors.priceEmerald else colors.brandOrange
    val ringFill = if (isAligned) colors.goodBg else colors.mutedWell

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(184.dp)
                .clip(shapes.pill)
                .background(ringFill)
                .border(if (isAligned) 3.dp else 1.5.dp, dialTint, shapes.pill),
            contentAlignment = Alignment.Center,
        ) {
            // The canvas is 12 dp smaller than the 184 dp clipped box, so the drawing sits inside
            // the border.
            Canvas(modifier = Modifier.size(172.dp)) {
                val cx = size.width / 2f
                val cy = size.height / 2f
                val center = Offset(cx, cy)
                // The ring is drawn 10 px inside the canvas edge, so the rim strokes and the tick
                // caps are not clipped.
                val dialRadius = size.minDimension / 2f - 10f

                // 1. Draw background ring
                drawCircle(
                    color = dialTint.copy(alpha = 0.25f),
                    radius = dialRadius,
                    center = center,
                    style = Stroke(width = 3f)
                )

                // 2. The dial turns against the phone heading; without a heading it stays North-up.
                val dialRotationDeg = -(currentHeadingDeg ?: 0.0).toFloat()

                // Cardinal labels
                val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    // The label paint is an android.graphics.Paint, because the text is drawn
                    // through the native canvas. Compose's DrawScope here has no simple text call.
                    textAlign = Paint.Align.CENTER
                    textSize = 12.dp.toPx()
                    isFakeBoldText = true
                }
                // Labels are placed by computing rotated positions rather than by rotating the
                // canvas, so the letters stay upright while they move around the dial. With a
                // heading of 30°, N sits at −30°, left of the top.
                for ((labelDeg, label) in listOf(0 to "N", 90 to "E", 180 to "S", 270 to "W")) {
                    val angleRad = Math.toRadians((labelDeg + dialRotationDeg).toDouble())
                    val labelRadius = dialRadius - 16.dp.toPx()
                    val labelX = cx + sin(angleRad).toFloat() * labelRadius
                    // Subtracting the cosine puts 0° at the top, with angles growing clockwise.
                    // The extra 4 dp lowers the baseline so the glyph sits roughly centred on its
                    // point.
                    val labelY = cy - labelRadius * cos(angleRad).toFloat() + 4.dp.toPx()
                    // North is drawn red, matching the red north tick below.
                    labelPaint.color = if (labelDeg == 0) 0xFFD32F2F.toInt() else 0xFF4B5E50.toInt()
                    drawContext.canvas.nativeCanvas.drawText(label, labelX, labelY, labelPaint)
                }

                // Tick marks every 45°, North highlighted
                withTransform({
                    // Unlike the labels, the ticks have no orientation to keep, so the whole
                    // canvas is rotated by the dial angle around the centre.
                    rotate(degrees = dialRotationDeg, pivot = center)
                }) {
                    // Eight ticks, one every 45°. The north tick is longer, thicker and red, so
                    // the rotating dial shows north at a glance.
                    for (tickDeg in 0 until 360 step 45) {
                        val angleRad = Math.toRadians(tickDeg.toDouble())
                        val isNorth = tickDeg == 0
                        val tickLength = if (isNorth) 14f else 8f
                        val innerRadius = dialRadius - tickLength
                        drawLine(
                            color = if (isNorth) Color(0xFFD32F2F) else dialTint.copy(alpha = 0.55f),
                            start = Offset(
                                cx + sin(angleRad).toFloat() * innerRadius,
                                cy - innerRadius * cos(angleRad).toFloat()
                            ),
                            end = Offset(
                                cx + sin(angleRad).toFloat() * dialRadius,
                                cy - cos(angleRad).toFloat() * dialRadius
                            ),
                            strokeWidth = if (isNorth) 5f else 2.5f,
                            cap = StrokeCap.Round
                        )
                    }
                }

                // 3. Draw Heading Pointer Arrow
                // Points toward the target relative to the phone, or at the target bearing when no heading is known.
                val arrowDeg = (relativeArrowAngleNullable ?: targetMagneticDeg).toFloat()
                withTransform({
                    rotate(degrees = arrowDeg, pivot = center)
                }) {
                    // The arrow is built pointing straight up, tip 16 px inside the ring and base
                    // just below centre, with a notch at cy + 4. The rotation above turns it
                    // clockwise by arrowDeg.
                    val arrowPath = Path().apply {
                        moveTo(cx, cy - dialRadius + 16f)
                        lineTo(cx + 17f, cy + 18f)
                        lineTo(cx, cy + 4f)
                        lineTo(cx - 17f, cy + 18f)
                        close()
                    }
                    drawPath(path = arrowPath, color = arrowTint)
                }
            }
        }

        if (isAligned) {
            Box(
                modifier = Modifier
                    .clip(shapes.pill)
                    .background(colors.priceEmerald)
                    .padding(horizontal = 16.dp, vertical = 6.dp)
            ) {
                Text(
                    text = "ALIGNED · POINT AERIAL THIS WAY",
                    color = colors.onChrome,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        } else {
            // A positive relative angle turns right and a negative one turns left, with the
            // magnitude rounded. An angle of exactly 0 can only come here when not aligned, which
            // is impossible, so the left branch covers only negative values in practice.
            val directionText =
                if (relativeArrowAngleNullable == null) {
                    "Point top of phone toward ${targetMagneticDeg.roundToInt()}° Mag"
                } else if (relativeArrowAngleNullable > 0) {
                    val degrees = abs(relativeArrowAngleNullable).roundToInt()
                    "Turn right $degrees° toward $towerName"
                } else {
                    val degrees = abs(relativeArrowAngleNullable).roundToInt()
                    "Turn left $degrees° toward $towerName"
                }
            Text(
                text = directionText,
                color = colors.textPrimary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleSmall,
            )
        }

        // Coordinates read out below dial
        Text(
            text = "Target: ${targetMagneticDeg.roundToInt()}° Mag  ·  ${targetTrueDeg.roundToInt()}° True (${TracerGeometry.cardinalDirection(targetTrueDeg)})",
            style = TextStyle(
                color = colors.sectionLabel,
                fontSize = MaterialTheme.typography.bodySmall.fontSize,
                fontWeight = FontWeight.Bold,
                fontFeatureSettings = "tnum"
            ),
        )
        // The heading line is left out entirely when no heading is available.
        if (currentHeadingDeg != null) {
            Text(
                text = "Phone facing: ${currentHeadingDeg.roundToInt()}° Mag (${TracerGeometry.cardinalDirection(currentHeadingDeg)})",
                style = TextStyle(
                    color = colors.textSecondary,
                    fontSize = MaterialTheme.typography.labelSmall.fontSize,
                    fontFeatureSettings = "tnum"
                ),
            )
        }
    }
}

/**
 * Aims the phone at a sky target by comparing azimuth and elevation at the same time. A dot shows
 * how far the target is from the phone's aim, and aligned means both errors are within 4°. Azimuth
 * uses the same signed relative angle as the compass dial. Elevation error is the target minus the
 * current value, so a positive value means tilt up.
 */
@Composable
fun VastSkySightHelper(
    targetMagneticAzDeg: Double,
    targetElevationDeg: Double,
    currentHeadingDeg: Double?,
    currentElevationDeg: Double?,
    modifier: Modifier = Modifier
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes

    val azDelta = currentHeadingDeg?.let { TracerGeometry.relativeArrowAngleDegrees(targetMagneticAzDeg, it) }
    val elDelta = currentElevationDeg?.let { targetElevationDeg - it }

    // Both readings must be present to count as aligned. One missing sensor value keeps the helper
    // in its unaligned look, even if the other axis is on target.
    val isAligned = azDelta != null && elDelta != null && kotlin.math.abs(azDelta) <= 4.0 && kotlin.math.abs(elDelta) <= 4.0

    val bg = if (isAligned) colors.goodBg else colors.mutedWell
    val stroke = if (isAligned) colors.priceEmerald else colors.brandOrange
    val strokeWidth = if (isAligned) 2.dp else 1.dp
    val border = if (isAligned) colors.priceEmerald else colors.borderSubtle

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shapes.control)
            .background(bg)
            .border(strokeWidth, border, shapes.control)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = if (isAligned) "CLEAR SKY TARGET LOCKED" else "SKY-CLEARANCE SIGHT HELPER",
            color = if (isAligned) colors.goodText else colors.sectionLabel,
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.labelLarge
        )

        Text(
            text = "Hold your phone upright and point its top edge at the sky. Check that no gum trees or hills block this spot.",
            color = colors.textSecondary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall
        )

        // The canvas is a crosshair inside an outer ring, with an inner ring at 22% of the radius
        // as the lock zone.
        Canvas(
            modifier = Modifier.size(120.dp)
        ) {
            val cx = size.width / 2f
            val cy = size.height / 2f
            val center = Offset(cx, cy)
            val radius = size.minDimension / 2f - 8f

            // Background alignment circle
            drawCircle(
                color = stroke.copy(alpha = 0.25f),
                radius = radius,
                center = center,
                style = Stroke(width = 3f)
            )
            drawCircle(
                color = stroke,
                radius = radius * 0.22f,
                center = center,
                style = Stroke(width = 3f)
            )

            // Target center markers
            drawLine(
                color = stroke.copy(alpha = 0.35f),
                start = Offset(cx - radius, cy),
                end = Offset(cx + radius, cy),
                strokeWidth = 2f
            )
            drawLine(
                color = stroke.copy(alpha = 0.35f),
                start = Offset(cx, cy - radius),
                end = Offset(cx, cy + radius),
                strokeWidth = 2f
            )

            // Draw current offset dot (direction on x, tilt on y)
            val offsetX = ((azDelta ?: 0.0) / 45.0).coerceIn(-1.0, 1.0).toFloat() * (radius * 0.78f)
            // The elevation error is negated because screen Y grows downward. A target above the
            // current aim therefore moves the dot up, and a missing reading leaves the dot centred
            // on that axis.
            val offsetY = (-(elDelta ?: 0.0) / 45.0).coerceIn(-1.0, 1.0).toFloat() * (radius * 0.78f)

            drawCircle(
                color = stroke,
                radius = 12f,
                center = Offset(cx + offsetX, cy + offsetY)
            )
        }

        // Offset readouts
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            // The text uses the same 4° tolerance as isAligned, so "On target" for both axes
            // matches the locked look.
            val azText =
                when {
                    azDelta == null -> "Compass: --"
                    abs(azDelta) <= 4.0 -> "Direction: On target"
                    azDelta > 0 -> "Turn right ${abs(azDelta).roundToInt()}°"
                    else -> "Turn left ${abs(azDelta).roundToInt()}°"
                }
            val elText =
                when {
                    elDelta == null -> "Tilt: --"
                    abs(elDelta) <= 4.0 -> "Sky Tilt: On target"
                    elDelta > 0 -> "Tilt up ${abs(elDelta).roundToInt()}°"
                    else -> "Tilt down ${abs(elDelta).roundToInt()}°"
                }

            Text(
                text = azText,
                style = TextStyle(
                    color = colors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    fontFeatureSettings = "tnum"
                )
            )
            Text(
                text = elText,
                style = TextStyle(
                    color = colors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    fontFeatureSettings = "tnum"
                )
            )
        }
    }
}

/**
 * Draws a signed LNB skew on a small dial beside a text readout. Positive angles sweep clockwise
 * from the top reference mark and negative angles sweep anti-clockwise. Only the drawing is
 * clamped to ±65°, while the text and tint use the raw value.
 */
@Composable
fun LnbSkewDialGraphic(
    lnbSkewDeg: Double,
    twistSummary: String,
    modifier: Modifier = Modifier
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes

    // Clamping keeps the arc and pointer within a readable swing. For example, 80° is drawn as
    // 65°.
    val clampedDeg = lnbSkewDeg.coerceIn(-65.0, 65.0).toFloat()
    // The tint follows the sign of the unclamped value, so 0 counts as clockwise.
    val twistTint = if (lnbSkewDeg >= 0) colors.forestEucalyptus else colors.brandOrange

    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shapes.control)
            .background(colors.mutedWell)
            .border(1.dp, colors.borderSubtle, shapes.control)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Canvas(
            modifier = Modifier.size(92.dp)
        ) {
            val cx = size.width / 2f
            val cy = size.height / 2f
            val center = Offset(cx, cy)
            val radius = size.minDimension / 2f - 8f

            // Backplate
            drawCircle(
                color = colors.borderSubtle,
                radius = radius,
                center = center,
                style = Stroke(width = 4f)
            )

            // Top reference mark
            drawLine(
                color = colors.textSecondary,
                start = Offset(cx, cy - radius),
                end = Offset(cx, cy - radius + 10f),
                strokeWidth = 3f,
                cap = StrokeCap.Round
            )

            // Concentric LNB rotation sweep arc
            val sweepSize = androidx.compose.ui.geometry.Size(radius * 1.44f, radius * 1.44f)
            val topLeft = Offset(cx - radius * 0.72f, cy - radius * 0.72f)
            // drawArc measures angles clockwise from three o'clock, so −90 starts the sweep at
            // twelve o'clock. The signed clampedDeg then sweeps clockwise when positive and
            // anti-clockwise when negative.
            drawArc(
                color = twistTint,
                startAngle = -90f,
                sweepAngle = clampedDeg,
                useCenter = false,
                topLeft = topLeft,
                size = sweepSize,
                style = Stroke(width = 6f, cap = StrokeCap.Round)
            )

            // Pointer stick
            val pivot = center
            // The pointer spans 0.56 × radius each side of centre before rotation. The dot at its
            // upper end shows which end is the top once it is turned by the same clamped angle as
            // the arc.
            withTransform({
                rotate(degrees = clampedDeg, pivot = pivot)
            }) {
                drawLine(
                    color = twistTint,
                    start = Offset(cx, cy - radius * 0.56f),
                    end = Offset(cx, cy + radius * 0.56f),
                    strokeWidth = 8f,
                    cap = StrokeCap.Round
                )
                drawCircle(
                    color = twistTint,
                    radius = 9f,
                    center = Offset(cx, cy - radius * 0.56f)
                )
            }
        }

        Spacer(modifier = Modifier.width(14.dp))

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = "LNB TWIST (SKEW)",
                color = colors.sectionLabel,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium
            )
            // Rounds first, then labels by sign, so a positive value gets an explicit plus and a
            // negative one keeps its own minus.
            val degreeText = lnbSkewDeg.roundToInt().let { if (it >= 0) "+$it° Clockwise" else "$it° Anti-Clockwise" }
            Text(
                text = degreeText,
                style = TextStyle(
                    color = colors.textPrimary,
                    fontSize = MaterialTheme.typography.titleMedium.fontSize,
                    fontWeight = FontWeight.Black,
                    fontFeatureSettings = "tnum"
                )
            )
            Text(
                text = twistSummary,
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    // This spacer sits outside the Row, so it is laid out by whatever layout calls this composable
    // and adds 2 dp after the card.
    Spacer(modifier = Modifier.height(2.dp))
}
