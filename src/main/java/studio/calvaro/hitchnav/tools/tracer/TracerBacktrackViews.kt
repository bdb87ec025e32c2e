/*
 * Draws the two backtrack screens that guide the user back to a marked spot: one for walking, and
 * one shared by driving and boating. Both read a TracerState snapshot, the marked spot and the
 * latest GPS fix. Every user choice leaves through a callback, so nothing changes until the caller
 * updates state and the card recomposes. The only local state is the mini-map zoom span. Each card
 * picks a body by mode, stacks warning boxes above a HeadingUpTrailCanvas with a corner compass
 * dial, and always ends with a stop button.
 */
package studio.calvaro.hitchnav.tools.tracer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

import studio.calvaro.hitchnav.core.data.MarkedSpotRecord
import studio.calvaro.hitchnav.core.location.GpsFrame
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/**
 * Walking backtrack card. In Direct mode it shows a large compass dial, the distance and a caution
 * line. In Breadcrumbs or Footpaths mode it shows drift and GPS notices, zoom chips and a
 * heading-up mini-map. Mode, voice and stop taps only call the callbacks; walkZoom is held with
 * plain remember, not rememberSaveable, so it resets to the 30 m span whenever the card leaves and
 * re-enters composition.
 */
@Composable
fun TracerWalkBacktrackCard(
    state: TracerState,
    spot: MarkedSpotRecord,
    gpsFix: GpsFrame?,
    onSelectWalkMode: (WalkGuidanceMode) -> Unit,
    onToggleFootpathVoice: (Boolean) -> Unit,
    onStopBacktrack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val c = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    // Only one of these flags can be true. Any mode other than Direct falls into the else branch
    // below, which then uses isFootpaths to tell Footpaths apart from Breadcrumbs.
    val isDirect = state.walkGuidanceMode == WalkGuidanceMode.DIRECT
    val isFootpaths = state.walkGuidanceMode == WalkGuidanceMode.FOOTPATHS

    // Mini-map zoom span; starts at the tight 30 m view.
    var walkZoom by remember { mutableStateOf(TrailCanvasZoom.TIGHT_30M.spanMeters) }

    // Only one child per mode carries weight(1f): the dial column in Direct, the map box
    // otherwise. That child absorbs all leftover height, so the chips, notices and stop button
    // keep their natural size.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(c.canvas)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Mode chips; the Breadcrumbs chip also stays selected in Footpaths mode.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Tapping Breadcrumbs while in Footpaths still reports BREADCRUMBS, so the caller can
            // switch down from Footpaths even though this chip already looks selected.
            TracerModeChip(
                label = WalkGuidanceMode.BREADCRUMBS.label,
                selected = state.walkGuidanceMode == WalkGuidanceMode.BREADCRUMBS || isFootpaths,
                modifier = Modifier.weight(1f),
                onClick = { onSelectWalkMode(WalkGuidanceMode.BREADCRUMBS) }
            )
            // Each chip takes weight(1f), so the two share the row width equally.
            TracerModeChip(
                label = WalkGuidanceMode.DIRECT.label,
                selected = isDirect,
                modifier = Modifier.weight(1f),
                onClick = { onSelectWalkMode(WalkGuidanceMode.DIRECT) }
            )
        }

        // Proactive compass warning
        if (state.compassLowAccuracy) {
            // This notice sits above the mode-specific body, so it appears in Direct, Breadcrumbs
            // and Footpaths alike.
            SafetyNoticeBox(
                text = "Compass accuracy is low — wave phone gently in a figure-8.",
                backgroundColor = c.warnBg,
                textColor = c.warnText
            )
        }

        // Mode-specific body
        if (isDirect) {
            // Both conditions must hold: a warning flag with a null or blank summary shows
            // nothing, and a summary without the flag is ignored.
            if (state.directSafetyCheck.hasWarning && !state.directSafetyCheck.summary.isNullOrBlank()) {
                SafetyNoticeBox(
                    text = state.directSafetyCheck.summary,
                    backgroundColor = c.warnBg,
                    textColor = c.warnText
                )
            }

            // weight(1f) gives this column all the height left after the chips and notices, so the
            // dial stays centred in the free space.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Prefers directArrowDeg and falls back to bearingToSpotDeg when it is null. The
                // result is converted to Float for the dial.
                BacktrackCompassDial(
                    bearingDeg = (state.directArrowDeg ?: state.bearingToSpotDeg).toFloat(),
                    arrowColor = c.forestEucalyptus,
                    spotColor = c.brandOrange,
                    labelColor = c.sunsetGoldHairline,
                    modifier = Modifier.size(204.dp)
                )
                Spacer(Modifier.height(18.dp))
                // The "tnum" feature selects tabular figures, so every digit has the same width
                // and the number does not shift sideways as the distance updates.
                Text(
                    text = TracerGeometry.formatDistance(state.distanceToSpotMeters),
                    color = c.textPrimary,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.displayMedium.copy(fontFeatureSettings = "tnum")
                )
                Spacer(Modifier.height(6.dp))
                // Combines the two state strings as "<guidanceText> (<directCardinalDir>)" on one
                // centred line.
                Text(
                    text = "${state.guidanceText} (${state.directCardinalDir})",
                    color = c.textPrimary,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineSmall
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Direct line ignores cliffs, creeks & fences — use Follow Breadcrumbs in the dark.",
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = c.textSecondary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        } else {
            // Breadcrumbs / Footpaths body: drift and GPS notices are skipped in Footpaths mode.
            if (!isFootpaths && state.offTrailDriftMeters > 25.0) {
                // The test is strictly greater than 25 m. A drift of exactly 25.0 shows nothing,
                // while 25.6 shows and is rounded by roundToInt to "26 m".
                SafetyNoticeBox(
                    text = "You are ${state.offTrailDriftMeters.roundToInt()} m from your trail — angle back gently when you can.",
                    backgroundColor = c.warnBg,
                    textColor = c.warnText
                )
            }
            // Needs a non-null fix with accuracy above 10 m; with no fix the notice is skipped. An
            // accuracy of 10.4 passes the test and is shown as "±10 m".
            if (!isFootpaths && gpsFix != null && gpsFix.accuracyMeters > 10.0) {
                SafetyNoticeBox(
                    text = "GPS weak (±${gpsFix.accuracyMeters.roundToInt()} m) — pause and check your footing before stepping.",
                    backgroundColor = c.warnBg,
                    textColor = c.warnText
                )
            }

            // Footpaths mode adds an instruction row with its own voice toggle, between the
            // notices and the zoom chips.
            if (isFootpaths) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // When footpathInstruction is null, a sentence built from spot.label is shown
                    // instead. The text is limited to two lines with an ellipsis, so the voice
                    // chip keeps its place on the right.
                    Text(
                        text = state.footpathInstruction ?: "Follow footpath back to ${spot.label}",
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 8.dp),
                        color = c.forestEucalyptus,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = MaterialTheme.typography.titleSmall
                    )
                    // Sends the inverse of the current flag. The label and highlight only change
                    // once the caller updates footpathVoiceEnabled.
                    TracerModeChip(
                        label = if (state.footpathVoiceEnabled) "Voice: On" else "Voice: Muted",
                        selected = state.footpathVoiceEnabled,
                        onClick = { onToggleFootpathVoice(!state.footpathVoiceEnabled) }
                    )
                }
            }

            // Mini-map zoom chips
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Chips appear in enum declaration order. A chip is highlighted when its span
                    // equals walkZoom, and tapping it stores that span, which the canvas below
                    // reads.
                    TrailCanvasZoom.entries.forEach { zoom ->
                        val sel = walkZoom == zoom.spanMeters
                        // heightIn(min = 48.dp) keeps each chip at least a 48 dp touch target even
                        // with the small label.
                        Box(
                            modifier = Modifier
                                .heightIn(min = 48.dp)
                                .clip(shapes.pill)
                                .background(if (sel) c.forestEucalyptus else c.mutedWell)
                                .clickable(role = Role.Button) { walkZoom = zoom.spanMeters }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = zoom.label,
                                color = if (sel) c.onChrome else c.textPrimary,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                style = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum")
                            )
                        }
                    }
                }
            }

            // Clipping comes before the border, so the canvas drawing is cut to the control shape
            // and the border is drawn on top of it.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clip(shapes.control)
                    .border(1.dp, c.borderSubtle, shapes.control)
            ) {
                // The map centre falls back from the live fix, to displayedLat, to the spot's own
                // latitude, so the canvas always has a centre even with no GPS. Latitude and
                // longitude fall back independently.
                val canvasLat = gpsFix?.latitude ?: (state.displayedLat ?: spot.lat)
                val canvasLon = gpsFix?.longitude ?: (state.displayedLon ?: spot.lon)
                // Without a fix the accuracy defaults to 8.0 m and the heading to 0.0, so the
                // canvas always receives a number.
                val canvasAccuracy = gpsFix?.accuracyMeters ?: 8.0
                val canvasHeading = state.headingDeg ?: 0.0
                // The walking map is drawn heading-up with follow-ahead and density hints turned
                // off. A blank spot label, or "My Camp" in any letter case, is shown as "Marked
                // Spot".
                HeadingUpTrailCanvas(
                    currentLat = canvasLat,
                    currentLon = canvasLon,
                    accuracyMeters = canvasAccuracy,
                    headingDeg = canvasHeading,
                    remainingTrail = state.remainingTrail,
                    spotLat = spot.lat,
                    spotLon = spot.lon,
                    spotLabel = spot.label.takeIf { it.isNotBlank() && !it.equals("My Camp", ignoreCase = true) } ?: "Marked Spot",
                    spanMeters = walkZoom,
                    showFollowAhead = false,
                    showDensityHint = false,
                    headingUp = true,
                    modifier = Modifier.fillMaxSize()
                )

                // Corner compass overlay — direction arrow + distance badge
                Column(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Uses the same bearing expression as the Direct-mode dial, drawn at 96 dp
                    // instead of 204 dp.
                    BacktrackCompassDial(
                        bearingDeg = (state.directArrowDeg ?: state.bearingToSpotDeg).toFloat(),
                        arrowColor = c.forestEucalyptus,
                        spotColor = c.brandOrange,
                        labelColor = c.sunsetGoldHairline,
                        modifier = Modifier.size(96.dp)
                    )

                    Box(
                        modifier = Modifier
                            .clip(shapes.pill)
                            .background(c.forestEucalyptus)
                            .border(1.dp, c.sunsetGoldHairline, shapes.pill)
                            .padding(horizontal = 10.dp, vertical = 4.dp)
                    ) {
                        // Shows the same formatted distance as Direct mode, prefixed with "Spot:".
                        Text(
                            text = "Spot: ${TracerGeometry.formatDistance(state.distanceToSpotMeters)}",
                            color = c.onChrome,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum")
                        )
                    }
                }
            }

            // This note appears in both Breadcrumbs and Footpaths, below the map.
            Text(
                text = "GPS is accurate to a few metres — watch your footing and take a few steps to lock your direction.",
                modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp),
                color = c.textSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // The stop button sits outside the mode branches, so it is always the last item in every
        // walking mode.
        TracerActionButton(
            text = "STOP BACKTRACK",
            backgroundColor = c.mutedWell,
            textColor = c.textPrimary,
            heightDp = 56,
            onClick = onStopBacktrack
        )
    }
}

/**
 * Driving and boating backtrack card. It has a header with a voice toggle, an optional
 * road-navigation button, mode chips for whichever travel mode is active, a pinned voice banner,
 * warnings, zoom chips and a track-up map with a corner dial. Like the walking card, it reports
 * every choice through callbacks and only keeps the zoom span locally.
 */
@Composable
fun TracerDriveBoatBacktrackCard(
    state: TracerState,
    spot: MarkedSpotRecord,
    gpsFix: GpsFrame?,
    onSelectDriveMode: (DriveBacktrackMode) -> Unit,
    onSelectBoatMode: (BoatBacktrackMode) -> Unit,
    onToggleVoice: (Boolean) -> Unit,
    onUseRoadNavigation: (MarkedSpotRecord) -> Unit,
    onStopBacktrack: () -> Unit
) {
    val c = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    // Every travel mode other than BOAT is treated as driving throughout this card: labels, drift
    // limit, zoom default and which mode enum is shown.
    val isBoat = state.selectedTravelMode == TracerTravelMode.BOAT

    // Mini-map zoom span; resets to 250 m (boat) or 180 m (drive) when the travel mode changes.
    var shellZoom by remember(isBoat) { mutableStateOf(if (isBoat) 250.0 else 180.0) }
    // pointerMode is TRAIL_MAP_POINTER when driving and DIRECT_WATER when boating. It gates the
    // direct safety warning, the canvas density hint and the badge text.
    val pointerMode = if (!isBoat) {
        state.driveBacktrackMode == DriveBacktrackMode.TRAIL_MAP_POINTER
    } else {
        state.boatBacktrackMode == BoatBacktrackMode.DIRECT_WATER
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.canvas)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Header names the mode, with the voice toggle on the right.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (isBoat) "BOAT WATER BACKTRACK" else "DRIVING TRAIL BACKTRACK",
                color = c.sectionLabel,
                style = MaterialTheme.typography.labelLarge
            )
            // Toggles by sending the inverse of voiceGuidanceEnabled. The fill and the ON/OFF
            // label follow the state, not the tap.
            Box(
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .clip(shapes.pill)
                    .background(if (state.voiceGuidanceEnabled) c.forestEucalyptus else c.mutedWell)
                    .clickable(role = Role.Button) { onToggleVoice(!state.voiceGuidanceEnabled) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = if (state.voiceGuidanceEnabled) "Voice: ON" else "Voice: OFF",
                    color = if (state.voiceGuidanceEnabled) c.onChrome else c.textPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        // Shown only when driving and followedMappedRoads is true. It hands the whole spot record
        // to the caller.
        if (!isBoat && state.followedMappedRoads) {
            TracerActionButton(
                text = "USE ROAD NAVIGATION (MAPPED ROADS)",
                backgroundColor = c.brandOrange,
                textColor = c.onBrandOrange,
                heightDp = 56,
                onClick = { onUseRoadNavigation(spot) }
            )
        }

        // Mode selector
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // One chip per enum entry, each with weight(1f), so the chips split the row width
            // evenly whatever the entry count.
            if (isBoat) {
                BoatBacktrackMode.entries.forEach { mode ->
                    TracerModeChip(
                        label = mode.label,
                        selected = state.boatBacktrackMode == mode,
                        modifier = Modifier.weight(1f),
                        onClick = { onSelectBoatMode(mode) }
                    )
                }
            } else {
                DriveBacktrackMode.entries.forEach { mode ->
                    TracerModeChip(
                        label = mode.label,
                        selected = state.driveBacktrackMode == mode,
                        modifier = Modifier.weight(1f),
                        onClick = { onSelectDriveMode(mode) }
                    )
                }
            }
        }

        // Pins the latest spoken turn prompt with the remaining trail distance.
        state.voiceTurnBanner?.let { lastVoicePrompt ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shapes.control)
                    .background(c.forestEucalyptus)
                    .padding(horizontal = 14.dp, vertical = 12.dp)
            ) {
                // The prompt takes weight(1f) so a long prompt wraps while the remaining distance
                // on the right keeps its width. Nothing in this block renders while
                // voiceTurnBanner is null.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = lastVoicePrompt,
                        modifier = Modifier.weight(1f),
                        color = c.onChrome,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium.copy(fontFeatureSettings = "tnum")
                    )
                    // Shows the remaining trail length, not the straight-line distance used by the
                    // corner badge.
                    Text(
                        text = TracerGeometry.formatDistance(state.trailRemainingMeters),
                        color = c.brandOrange,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelLarge.copy(fontFeatureSettings = "tnum")
                    )
                }
            }
        }

        // The direct safety warning only matters in pointer mode. Outside it, a flagged warning is
        // not shown.
        if (pointerMode && state.directSafetyCheck.hasWarning && !state.directSafetyCheck.summary.isNullOrBlank()) {
            SafetyNoticeBox(
                text = state.directSafetyCheck.summary,
                backgroundColor = c.warnBg,
                textColor = c.warnText
            )
        }

        // The limits differ by mode, and the test is strictly greater. A 50 m drift warns when
        // boating (over 45 m) but not when driving (under 55 m).
        val driftLimitMeters = if (isBoat) 45.0 else 55.0
        if (state.offTrailDriftMeters > driftLimitMeters) {
            // Unlike the walking card, this formats the drift with formatDistance rather than
            // roundToInt, and names it "wake" for boats and "track" otherwise.
            SafetyNoticeBox(
                text = "${TracerGeometry.formatDistance(state.offTrailDriftMeters)} off your recorded ${if (isBoat) "wake" else "track"} — steer back onto the line.",
                backgroundColor = c.warnBg,
                textColor = c.warnText
            )
        }

        // Section label + zoom chips
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (isBoat) "REMAINING WAKE (TRACK UP)" else "REMAINING TRAIL (TRACK UP)",
                color = c.sectionLabel,
                style = MaterialTheme.typography.labelMedium
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The chip spans are 120, 350 and 0.0, the last labelled "Full". The starting
                // spans of 250 and 180 match none of them, so no chip is highlighted until one is
                // tapped. Exact double equality works here because shellZoom only ever holds these
                // literals or the defaults.
                listOf(
                    "120 m" to 120.0,
                    "350 m" to 350.0,
                    "Full" to 0.0
                ).forEach { (label, v) ->
                    val sel = shellZoom == v
                    Box(
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .clip(shapes.pill)
                            .background(if (sel) c.forestEucalyptus else c.mutedWell)
                            .clickable(role = Role.Button) { shellZoom = v }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = label,
                            color = if (sel) c.onChrome else c.textPrimary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum")
                        )
                    }
                }
            }
        }

        // weight(1f) gives the map all the height left after the header, banners, chips and
        // notices.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
            // With no fix, this card centres the map directly on the spot, skipping the
            // displayedLat/displayedLon step the walking card uses. Accuracy and heading fall back
            // to 8.0 and 0.0.
            val canvasLat = gpsFix?.latitude ?: spot.lat
            val canvasLon = gpsFix?.longitude ?: spot.lon
            val canvasAccuracy = gpsFix?.accuracyMeters ?: 8.0
            val canvasHeading = state.headingDeg ?: 0.0
            // Passes headingUp = false, unlike the walking map. Follow-ahead is enabled only for
            // boats and the density hint only in pointer mode.
            HeadingUpTrailCanvas(
                currentLat = canvasLat,
                currentLon = canvasLon,
                accuracyMeters = canvasAccuracy,
                headingDeg = canvasHeading,
                remainingTrail = state.remainingTrail,
                spotLat = spot.lat,
                spotLon = spot.lon,
                spotLabel = spot.label.takeIf { it.isNotBlank() && !it.equals("My Camp", ignoreCase = true) } ?: "Marked Spot",
                spanMeters = shellZoom,
                showFollowAhead = isBoat,
                showDensityHint = pointerMode,
                headingUp = false,
                modifier = Modifier.fillMaxSize()
            )

            // Corner compass overlay — direction arrow + status badge
            Column(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The bearing uses relativeArrowDeg, falling back to bearingToTargetDeg, where the
                // walking card uses the spot bearing. The dial therefore points toward the current
                // target.
                BacktrackCompassDial(
                    bearingDeg = (state.relativeArrowDeg ?: state.bearingToTargetDeg).toFloat(),
                    arrowColor = c.forestEucalyptus,
                    spotColor = c.brandOrange,
                    labelColor = c.sunsetGoldHairline,
                    modifier = Modifier.size(96.dp)
                )

                Box(
                    modifier = Modifier
                        .clip(shapes.pill)
                        .background(c.forestEucalyptus)
                        .border(1.dp, c.sunsetGoldHairline, shapes.pill)
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                ) {
                    // In pointer mode the badge shows a fixed phrase; otherwise it shows the
                    // distance to the next target, for example "Next: " followed by
                    // formatDistance(distanceToTargetMeters).
                    Text(
                        text = if (pointerMode) {
                            if (isBoat) "Stay on water" else "Follow track"
                        } else {
                            "Next: ${TracerGeometry.formatDistance(state.distanceToTargetMeters)}"
                        },
                        color = c.onChrome,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum")
                    )
                }
            }
        }

        // As in the walking card, the stop button is always last and simply forwards the tap to
        // onStopBacktrack.
        TracerActionButton(
            text = "STOP BACKTRACK",
            backgroundColor = c.mutedWell,
            textColor = c.textPrimary,
            heightDp = 56,
            onClick = onStopBacktrack
        )
    }
}
