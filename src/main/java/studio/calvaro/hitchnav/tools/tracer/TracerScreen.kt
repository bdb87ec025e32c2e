/*
 * The tracer: mark a spot (walk, drive or boat) and record its trail from the GPS fixes that
 * HitchNavApp feeds TracerRepository, backtrack to a spot with the compass and the heading-up trail
 * canvas, share a long trail anonymously and follow nearby community trails. Written from its
 * pieces (SpotCardContent, TracerBacktrackViews, TracerShareViews, TracerSensorListener and the
 * disposables); the small controls those pieces call are at the end of this file.
 */
package studio.calvaro.hitchnav.tools.tracer

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import studio.calvaro.hitchnav.core.data.MarkedSpotRecord
import studio.calvaro.hitchnav.core.location.LocationRepository
import studio.calvaro.hitchnav.tools.antenna.AntennaChipButton
import studio.calvaro.hitchnav.ui.ScreenTopBar
import studio.calvaro.hitchnav.ui.components.HitchCard
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/**
 * Composes the tracer screen from two flows, the tracer repository's state and the location
 * telemetry, plus four pieces of screen-local state: a local banner, the spot whose share form is
 * open, the typed spot name and the community-trail filter. A lifecycle observer registers the
 * rotation-vector listener on resume and unregisters it on pause, sharing one flag with
 * unregisterSensor so the listener is neither registered twice nor removed when it is not
 * registered. The list shows a banner, then either a backtrack card or the mark card, the share
 * prompt and form, one card per saved spot and the nearby-trails card. Every user action goes to
 * the repository or to the navigation callbacks, and the helpers below are small drawing and
 * control composables shared with the other tracer pieces.
 */
@Composable
fun TracerScreen(
    tracerRepository: TracerRepository,
    locationRepository: LocationRepository,
    onPreviewRoute: (MarkedSpotRecord) -> Unit,
    onNavigateToMarkedSpot: (MarkedSpotRecord) -> Unit,
    onAddToTripPlanner: (MarkedSpotRecord) -> String?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val colors = HitchNavTheme.colors
    val state by tracerRepository.state.collectAsState()
    val telemetry by locationRepository.telemetry.collectAsState()
    val gpsFix = telemetry.lastFix
    // Holds text returned by markSpot, followCommunityTrail or a spot card; it wins over
    // state.lastBanner in the banner item, and tapping the banner clears both.
    val localBanner = remember { mutableStateOf<String?>(null) }
    // Non-null while the share form is open for that spot; set from the share prompt or a spot
    // card, and cleared on cancel or submit.
    val shareTargetSpot = remember { mutableStateOf<MarkedSpotRecord?>(null) }
    val spotName = remember { mutableStateOf("") }
    // Null means no filter; this value is passed to NearbyTrailsCard as the selected filter and to
    // loadNearbyTrails on refresh.
    val trailFilter = remember { mutableStateOf<CommunityTrailType?>(null) }

    // The compass runs while the screen is resumed: the rotation-vector sensor feeds the heading.
    DisposableEffect(lifecycleOwner) {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val listener = TracerSensorListener(context, tracerRepository)
        // A mutable boolean box shared by the observer, unregisterSensor and the disposable, so
        // all of them read and write the same registration flag across lifecycle events.
        val isRegistered = Ref.BooleanRef()
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    // A device without a rotation-vector sensor gets null here, so the compass
                    // never registers and the screen works without a heading update.
                    val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
                    if (sensor != null && !isRegistered.element) {
                        // registerListener returns whether it succeeded, so a failed registration
                        // leaves the flag false and the next resume tries again.
                        isRegistered.element = sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
                    }
                }
                Lifecycle.Event.ON_PAUSE -> unregisterSensor(isRegistered, sensorManager, listener)
                else -> Unit
            }
        }
        // A newly added observer receives the events up to the lifecycle's current state, so the
        // compass also starts when this effect runs after the screen is already resumed.
        lifecycleOwner.lifecycle.addObserver(observer)
        // The returned object is what Compose calls on disposal, which happens when the screen
        // leaves composition or lifecycleOwner changes; it is handed the observer, the flag, the
        // manager and the listener.
        SensorObserverDisposable(lifecycleOwner, observer, isRegistered, sensorManager, listener)
    }

    Column(modifier = modifier.fillMaxSize().background(colors.canvas)) {
        ScreenTopBar("Tracer", onBack = onBack)
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(horizontal = HitchNavTheme.layout.outerGutter, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            (localBanner.value ?: state.lastBanner)?.let { banner ->
                item(key = "banner") {
                    Text(
                        banner,
                        modifier = Modifier.fillMaxWidth().clickable {
                            // Both sources are cleared, because otherwise the repository's banner
                            // would take over as soon as the local one is gone.
                            localBanner.value = null
                            tracerRepository.clearBanner()
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.textPrimary,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            val activeSpot = state.activeSpot
            // The backtrack card replaces the mark card only when a spot is active; a backtrack
            // flag without an active spot falls back to the mark card.
            if (state.isBacktracking && activeSpot != null) {
                item(key = "backtrack") {
                    // Walk mode has its own card with footpath voice and walk guidance settings;
                    // drive and boat share one card that receives both mode setters and the
                    // navigate-to-spot callback.
                    if (state.selectedTravelMode == TracerTravelMode.WALK) {
                        TracerWalkBacktrackCard(
                            state, activeSpot, gpsFix,
                            tracerRepository::setWalkGuidanceMode,
                            tracerRepository::setFootpathVoiceEnabled,
                            tracerRepository::stopBacktrack,
                        )
                    } else {
                        TracerDriveBoatBacktrackCard(
                            state, activeSpot, gpsFix,
                            tracerRepository::setDriveBacktrackMode,
                            tracerRepository::setBoatBacktrackMode,
                            tracerRepository::setVoiceGuidanceEnabled,
                            onNavigateToMarkedSpot,
                            tracerRepository::stopBacktrack,
                        )
                    }
                }
            } else {
                item(key = "mark") {
                    HitchCard {
                        Text(state.guidanceText, style = MaterialTheme.typography.titleSmall, color = colors.textPrimary)
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // One chip per TracerTravelMode entry, each given equal width through
                            // weight(1f).
                            TracerTravelMode.entries.forEach { mode ->
                                TracerModeChip(
                                    label = mode.label,
                                    selected = state.selectedTravelMode == mode,
                                    modifier = Modifier.weight(1f),
                                    onClick = { tracerRepository.setTravelMode(mode) },
                                )
                            }
                        }
                        OutlinedTextField(
                            value = spotName.value,
                            onValueChange = { spotName.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            placeholder = spotNamePlaceholder,
                        )
                        // The count and the polyline length are recomputed from the live
                        // trailPoints list on each recomposition, so this line grows with every
                        // recorded point.
                        if (state.isRecordingTrail) {
                            Text(
                                "Recording: ${state.trailPoints.size} pts · ${TracerGeometry.formatDistance(TracerGeometry.polylineLengthMeters(state.trailPoints))}",
                                style = MaterialTheme.typography.bodySmall,
                                color = colors.textSecondary,
                            )
                            TracerActionButton("STOP RECORDING", colors.mutedWell, colors.textPrimary, Modifier.fillMaxWidth(), 48) {
                                // Ending a recording uses the same stopBacktrack call as leaving a
                                // backtrack.
                                tracerRepository.stopBacktrack()
                            }
                        }
                        // Without a fix, the button keeps its enabled look but reads WAITING FOR
                        // GPS, and its click handler below does nothing until a fix arrives.
                        TracerActionButton(
                            if (gpsFix == null) "WAITING FOR GPS" else "MARK SPOT",
                            colors.brandOrange,
                            colors.onBrandOrange,
                            Modifier.fillMaxWidth(),
                            56,
                        ) {
                            if (gpsFix != null) {
                                // The spot is marked at the current fix's position and accuracy
                                // with the typed name; the returned text replaces the local
                                // banner, and a null result lets state.lastBanner show instead.
                                localBanner.value = tracerRepository.markSpot(
                                    lat = gpsFix.latitude,
                                    lon = gpsFix.longitude,
                                    accuracyMeters = gpsFix.accuracyMeters,
                                    customLabel = spotName.value,
                                )
                                // The name field is emptied after every mark so the next spot
                                // starts blank.
                                spotName.value = ""
                            }
                        }
                    }
                }
            }
            // Its share action only opens the form by setting shareTargetSpot, while dismissing
            // asks the repository to drop the prompt for that spot id.
            state.showSharePromptSpot?.let { spot ->
                item(key = "share_prompt") {
                    ShareTrailPromptCard(spot, { shareTargetSpot.value = spot }, { tracerRepository.dismissSharePrompt(spot.id) })
                }
            }
            shareTargetSpot.value?.let { spot ->
                item(key = "share_form") {
                    // Submitting passes the form's name, type, difficulty, notes and trim choice
                    // to the repository for this spot, then closes the form.
                    ShareTrailFormCard(spot, { shareTargetSpot.value = null }) { name, type, difficulty, notes, trim ->
                        tracerRepository.submitCommunityTrail(spot, name, type, difficulty, notes, trim)
                        shareTargetSpot.value = null
                    }
                }
            }
            // Keying by spot id keeps each item's remembered trail, length and time label with the
            // right spot when the list changes. A non-rig spot counts as a long trail only with at
            // least 6 points and 300 m, so 8 points over 250 m does not qualify.
            items(state.savedSpots, key = { it.id }) { spot ->
                val trail = remember(spot.outgoingTrailJson) { TracerGeometry.deserializeTrail(spot.outgoingTrailJson) }
                val trailMeters = remember(trail) { TracerGeometry.polylineLengthMeters(trail) }
                // Rig spots never count as a long trail.
                val isLongTrail = !spot.category.equals("RIG", ignoreCase = true) && trail.size >= 6 && trailMeters >= 300.0
                // Day, short month and 12-hour time in the device locale, remembered per timestamp
                // so the formatter is not rebuilt on every recomposition.
                val timeLabel = remember(spot.timestampMs) { SimpleDateFormat("d MMM, h:mm a", Locale.getDefault()).format(Date(spot.timestampMs)) }
                // Great-circle distance from the current fix to the spot; null while there is no
                // fix, and passed to the card as is.
                val distLabel = gpsFix?.let { TracerGeometry.formatDistance(TracerGeometry.haversineMeters(it.latitude, it.longitude, spot.lat, spot.lon)) }
                HitchCard {
                    // The card also receives the repository and the mutable banner and
                    // share-target holders, so its own actions can set the banner or open the
                    // share form.
                    SpotCardContent(
                        distLabel, colors, spot, TracerTravelMode.fromCode(spot.travelMode), timeLabel, trail.size,
                        tracerRepository, localBanner, onPreviewRoute, isLongTrail, onAddToTripPlanner, shareTargetSpot,
                    )
                }
            }
            // Always the last item, shown with or without a fix.
            item(key = "nearby") {
                // Refresh does nothing without a fix; with one, it loads trails around the current
                // position using the current filter. Following a trail puts the repository's
                // returned text in the local banner.
                NearbyTrailsCard(
                    trails = state.nearbyTrails,
                    loading = state.nearbyTrailsLoading,
                    pendingShareCount = state.pendingShareCount,
                    selectedFilter = trailFilter.value,
                    onSelectFilter = { trailFilter.value = it },
                    onRefresh = { gpsFix?.let { tracerRepository.loadNearbyTrails(it.latitude, it.longitude, trailFilter.value) } },
                    onFollowTrail = { localBanner.value = tracerRepository.followCommunityTrail(it) },
                )
            }
        }
    }
}

/** Unregisters the compass listener once, if it is registered. */
internal fun unregisterSensor(isRegistered: Ref.BooleanRef, sensorManager: SensorManager, listener: SensorEventListener) {
    // Resetting the flag lets the next ON_RESUME register again and turns any repeated call into a
    // no-op.
    if (isRegistered.element) {
        sensorManager.unregisterListener(listener)
        isRegistered.element = false
    }
}

/**
 * Draws a clickable shaped box rather than a Material button. The height is only a minimum so long
 * labels can wrap, and a disabled button keeps its colour at 40% alpha and ignores clicks.
 */
@Composable
internal fun TracerActionButton(
    text: String,
    backgroundColor: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
    heightDp: Int = 48,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Modifier order matters: clip comes before background so the fill takes the control shape,
    // and clickable comes before padding so the whole box, padding included, takes taps.
    Box(
        modifier = modifier
            .heightIn(min = heightDp.dp)
            .clip(HitchNavTheme.shapes.control)
            .background(if (enabled) backgroundColor else backgroundColor.copy(alpha = 0.4f))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Centred alignment keeps a wrapped, multi-line label balanced inside the box.
        Text(text, color = textColor, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

/** The share cards' call form of the same button. */
@Composable
internal fun TracerActionButton(
    text: String,
    onClick: () -> Unit,
    containerColor: Color,
    contentColor: Color,
    modifier: Modifier = Modifier,
    heightDp: Int = 48,
    enabled: Boolean = true,
) = TracerActionButton(text, containerColor, contentColor, modifier, heightDp, enabled, onClick)

/** The tracer's mode chips are the project's selectable chip. */
@Composable
internal fun TracerModeChip(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) =
    AntennaChipButton(label, selected, onClick, modifier)

/**
 * A full-width notice: clip before background rounds the fill, and padding after background keeps
 * the 10 dp inset inside the coloured area.
 */
@Composable
internal fun SafetyNoticeBox(text: String, backgroundColor: Color, textColor: Color) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().clip(HitchNavTheme.shapes.control).background(backgroundColor).padding(10.dp),
        color = textColor,
        style = MaterialTheme.typography.bodySmall,
        fontWeight = FontWeight.SemiBold,
    )
}

/** A compass rose with the arrow turned to [bearingDeg] (0 is straight ahead). */
@Composable
internal fun BacktrackCompassDial(bearingDeg: Float, arrowColor: Color, spotColor: Color, labelColor: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // Taking the smaller side keeps the dial round and inside a non-square canvas; a 200 by
        // 120 px canvas gives a 60 px radius.
        val radius = size.minDimension / 2f
        // Ring width scales with the dial at 6% of the radius, which is 3.6 px at a 60 px radius.
        drawCircle(labelColor, radius, style = Stroke(width = radius * 0.06f))
        // rotate turns clockwise in degrees around the canvas centre, so only the arrow and the
        // spot dot turn while the ring stays still.
        rotate(bearingDeg) {
            val arrow = Path().apply {
                // At zero rotation the arrow points up (negative y): tip 0.8 radius above the
                // centre, wings 0.3 to each side and 0.5 below, notch 0.25 below.
                moveTo(center.x, center.y - radius * 0.8f)
                lineTo(center.x + radius * 0.3f, center.y + radius * 0.5f)
                lineTo(center.x, center.y + radius * 0.25f)
                lineTo(center.x - radius * 0.3f, center.y + radius * 0.5f)
                close()
            }
            drawPath(arrow, arrowColor)
            // The dot sits just beyond the tip at 0.9 radius, so it marks the direction the arrow
            // points.
            drawCircle(spotColor, radius * 0.1f, Offset(center.x, center.y - radius * 0.9f))
        }
    }
}

/**
 * The remaining trail, the spot and the walker in local metres around the walker, turned so the
 * heading points up when [headingUp]. A span of 0 fits the whole trail.
 */
@Composable
internal fun HeadingUpTrailCanvas(
    currentLat: Double,
    currentLon: Double,
    accuracyMeters: Double,
    headingDeg: Double,
    remainingTrail: List<TracerPoint>,
    spotLat: Double,
    spotLon: Double,
    spotLabel: String,
    spanMeters: Double,
    showFollowAhead: Boolean,
    showDensityHint: Boolean,
    headingUp: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = HitchNavTheme.colors
    // The projection is remembered only against the position, trail and spot, so a heading change
    // redraws from cached points without projecting again.
    val local = remember(currentLat, currentLon, remainingTrail, spotLat, spotLon) {
        remainingTrail.map { TracerGeometry.toLocalMeters(currentLat, currentLon, it.lat, it.lon) } to
            TracerGeometry.toLocalMeters(currentLat, currentLon, spotLat, spotLon)
    }
    Box(modifier = modifier) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val (trail, spot) = local
            // A positive span is used as given. With 0, the span is 2.2 times the largest absolute
            // coordinate of any point, but at least 30 m: a farthest point at (40, -10) m gives 88
            // m, and points all within about 13.6 m give 30 m. The spot is always in the list, so
            // the 30 m fallback for an empty list is never reached.
            val span = if (spanMeters > 0.0) spanMeters else max(30.0, (trail + spot).maxOfOrNull { max(kotlin.math.abs(it.first), kotlin.math.abs(it.second)) * 2.2 } ?: 30.0)
            // Pixels per metre fitted to the shorter side; an 88 m span on a 440 px short side
            // gives 5 px per metre.
            val scale = (size.minDimension / span).toFloat()
            // Heading-up rotates every point counter-clockwise by the heading; with x east and y
            // north, a point on a 90° heading moves from straight right to straight up.
            val turn = if (headingUp) Math.toRadians(headingDeg) else 0.0
            fun toScreen(p: Pair<Double, Double>): Offset {
                val x = p.first * cos(turn) - p.second * sin(turn)
                val y = p.first * sin(turn) + p.second * cos(turn)
                // Screen y grows downward, so the rotated y is subtracted; the walker always sits
                // at the canvas centre.
                return Offset(center.x + (x * scale).toFloat(), center.y - (y * scale).toFloat())
            }
            val points = trail.map(::toScreen)
            // Consecutive points are joined, so a remaining trail of fewer than two points draws
            // no line.
            for (i in 1 until points.size) drawLine(colors.brandOrange, points[i - 1], points[i], strokeWidth = 6f)
            if (showDensityHint) points.forEach { drawCircle(colors.brandOrange, 4f, it) }
            // The follow-ahead hairline runs from the walker to the first point of the remaining
            // trail.
            if (showFollowAhead && points.isNotEmpty()) drawLine(colors.sunsetGoldHairline, center, points.first(), strokeWidth = 3f)
            drawCircle(colors.forestEucalyptus, 12f, toScreen(spot))
            // The accuracy halo scales with the map but never drops below 10 px: 5 m at 5 px per
            // metre is 25 px, while 1 m is clamped to 10 px.
            drawCircle(colors.forestEucalyptus.copy(alpha = 0.2f), (accuracyMeters * scale).toFloat().coerceAtLeast(10f), center)
            // Drawn last so the walker dot sits on top of the trail, the spot and the halo.
            drawCircle(colors.textPrimary, 10f, center)
        }
        // The label overlays the canvas in the box's bottom-start corner, so it stays in place
        // while the map turns.
        Text(spotLabel, modifier = Modifier.align(Alignment.BottomStart).padding(8.dp), color = colors.textSecondary, style = MaterialTheme.typography.labelSmall)
    }
}
