/*
 * Draws a modal bottom sheet for UHF CB radio use. It shows a fixed channel guide, lets the user
 * pick a status preset and start or stop a Camp Yarn broadcast through CommunityManager, and lists
 * nearby travellers who are broadcasting. The GPS fix is reduced to a coarse geohash, which keys a
 * LaunchedEffect that loads nearby beacons. Button taps launch coroutines on the composition's
 * scope. The effect and the buttons both write the same local state (nearby list, status message,
 * busy flag). Channel, radio type, handle and the enable and on-air flags are read from
 * CommunitySettingsState and never written here.
 */
package studio.calvaro.hitchnav.tools.community

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import studio.calvaro.hitchnav.core.community.CommunityManager
import studio.calvaro.hitchnav.core.community.CommunitySettingsState
import studio.calvaro.hitchnav.core.community.GeohashUtil
import studio.calvaro.hitchnav.core.community.UhfBeaconItem
import studio.calvaro.hitchnav.core.community.UhfPresetStatus
import studio.calvaro.hitchnav.core.location.GpsFrame
import studio.calvaro.hitchnav.ui.CloseGlyphIcon
import studio.calvaro.hitchnav.ui.components.HitchCard
import studio.calvaro.hitchnav.ui.components.topographicParchmentBackground
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/**
 * Offline UHF channel reference + Camp Yarn beacon + nearby travellers on UHF.
 */
@Composable
fun UhfRadioSheet(
    state: CommunitySettingsState,
    gpsFix: GpsFrame?,
    communityManager: CommunityManager,
    onDismiss: () -> Unit
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    // Scope is tied to this composable, so coroutines launched from button taps are cancelled when
    // the sheet leaves composition.
    val scope = rememberCoroutineScope()
    // The same shape is passed to clip and to border, so the 1 dp outline follows the rounded top
    // corners.
    val sheetShape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
    // Keyed on state.onAirPreset, so the local choice resets to the stored preset whenever that
    // value changes. Until then, chip taps change only this local value, which is sent only when
    // the user taps Say G'Day.
    var selectedPreset by remember(state.onAirPreset) { mutableStateOf(state.onAirPreset) }
    // Holds the last beacon list from either the background load or a successful broadcast. It
    // starts empty, so the list card shows its empty message until a load succeeds.
    var nearby by remember { mutableStateOf<List<UhfBeaconItem>>(emptyList()) }
    // Null or blank means no message line is shown. The background load and both buttons overwrite
    // this value.
    var statusMsg by remember { mutableStateOf<String?>(null) }
    // Set for the duration of a go-on-air or go-off-air request. It disables both action buttons
    // so a second tap can't start a parallel request.
    var busy by remember { mutableStateOf(false) }

    // Precision 5 gives a cell several kilometres across, and the result is recomputed only when
    // latitude or longitude changes. Using this as the effect key means small GPS movements inside
    // one cell don't reload nearby beacons. The value is null without a fix.
    val geohash = remember(gpsFix?.latitude, gpsFix?.longitude) {
        gpsFix?.let { GeohashUtil.encode(it.latitude, it.longitude, 5) }
    }

    // The effect restarts whenever the geohash cell, the Camp Yarn flag or the muted handles
    // change, so muting someone triggers a fresh load. It does nothing while the feature is off or
    // no fix exists, and it leaves the previous list in place.
    LaunchedEffect(geohash, state.uhfCampYarnEnabled, state.mutedHandles) {
        if (!state.uhfCampYarnEnabled) return@LaunchedEffect
        val fix = gpsFix ?: return@LaunchedEffect
        // On success, only the offline notice is cleared, so a broadcast result such as "You're
        // off air." survives a background reload. Any failure is shown as the offline notice,
        // whatever the cause.
        communityManager.loadNearbyUhfBeacons(fix.latitude, fix.longitude).fold(
            onSuccess = { nearby = it; if (statusMsg?.contains("You're offline") == true) statusMsg = null },
            onFailure = { statusMsg = "You're offline — connect to mobile signal to load nearby UHF travellers." }
        )
    }

    // Dimmed backdrop; tapping it dismisses the sheet.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.52f))
            .clickable(role = Role.Button, onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter
    ) {
        // The sheet takes 90% of the screen height. Clipping comes before background and border so
        // both are confined to the rounded shape.
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.9f)
                .clip(sheetShape)
                .background(colors.parchmentSheet)
                .topographicParchmentBackground(!colors.isDuskMode)
                .border(1.dp, colors.borderSubtle, sheetShape)
                .pointerInput(Unit) { detectTapGestures() }
        ) {
            Column(Modifier.fillMaxWidth().background(colors.forestEucalyptus)) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 18.dp, top = 14.dp, end = 10.dp, bottom = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight 1 gives the title column all spare width, which keeps the close
                    // button pinned to the right edge.
                    Column(Modifier.weight(1f)) {
                        Text(
                            "UHF Radio & Camp Yarn",
                            color = colors.onChrome,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge
                        )
                        // A blank handle is shown as "No handle set" rather than an empty gap
                        // before the end of the line.
                        Text(
                            "Default Ch ${state.campYarnChannel} • ${state.radioType.label} • " +
                                state.uhfHandle.ifBlank { "No handle set" },
                            color = colors.onChromeMuted,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // A 48 dp circular hit area around the close glyph is a second way to dismiss,
                    // besides tapping the backdrop.
                    Box(
                        Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .clickable(role = Role.Button, onClick = onDismiss),
                        contentAlignment = Alignment.Center
                    ) {
                        CloseGlyphIcon(colors.onChrome)
                    }
                }
                // A 1 dp hairline separates the fixed header from the scrolling body.
                Box(Modifier.fillMaxWidth().height(1.dp).background(colors.sunsetGoldHairline))
            }

            // Weight 1 lets the body fill the space under the header and scroll on its own.
            // Navigation-bar and bottom padding are applied inside the scroll, so the last card
            // can be scrolled clear of the system bar.
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                HitchCard {
                    Text("AUSTRALIAN UHF CB CHANNEL GUIDE (OFFLINE)", color = colors.sectionLabel,
                        style = MaterialTheme.typography.labelLarge)
                    // Only this first row follows the user's configured Camp Yarn channel. The
                    // other rows are fixed entries.
                    UhfChannelRow("Ch ${state.campYarnChannel}", "HitchNav Camp Yarn (Simplex)",
                        "Friendly camp chats & local tips")
                    UhfChannelRow("Ch 18", "Caravan & Camper Convoy", "Standard caravanning & towing channel")
                    UhfChannelRow("Ch 40", "National Highway / Trucks",
                        "Monitor while towing for overtaking & hazards")
                    // The note tells users to move from the call channel to their configured Camp
                    // Yarn channel.
                    UhfChannelRow("Ch 11", "Call Channel", "Make contact, then move to Ch ${state.campYarnChannel}")
                    // isAlert switches the channel badge to the red alert colour.
                    UhfChannelRow("Ch 5 / 35", "Emergency Only (Duplex)",
                        "Strictly emergencies only — legal reserve", isAlert = true)
                }

                // Both the broadcast card and the nearby-travellers card appear only while Camp
                // Yarn is enabled. When it is disabled, the sheet shows just the channel guide.
                if (state.uhfCampYarnEnabled) {
                    HitchCard {
                        Text("CAMP YARN — ON AIR AT CAMP (~5 KM VICINITY)", color = colors.sectionLabel,
                            style = MaterialTheme.typography.labelLarge)
                        Text(
                            "Shares only your handle, channel, and a preset note — never your exact GPS or map pin. " +
                                "Auto-off after 4 hours or >2 km movement.",
                            color = colors.textSecondary,
                            style = MaterialTheme.typography.bodySmall
                        )

                        // Horizontal scrolling keeps all preset chips reachable when their
                        // combined width exceeds the screen.
                        Row(
                            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // One chip is drawn per enum entry, in declaration order. The chip
                            // equal to the local selection is highlighted, and tapping a chip only
                            // changes the local selection.
                            UhfPresetStatus.entries.forEach { preset ->
                                val selected = preset == selectedPreset
                                Box(
                                    Modifier
                                        .heightIn(min = 44.dp)
                                        .clip(shapes.control)
                                        .background(if (selected) colors.brandOrange else colors.mutedWell)
                                        .border(
                                            1.dp,
                                            if (selected) colors.brandOrangeLip else colors.borderSubtle,
                                            shapes.control
                                        )
                                        .clickable(role = Role.RadioButton) { selectedPreset = preset }
                                        .padding(horizontal = 12.dp, vertical = 8.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        preset.label,
                                        color = if (selected) colors.onBrandOrange else colors.textPrimary,
                                        fontWeight = FontWeight.Bold,
                                        style = MaterialTheme.typography.labelMedium
                                    )
                                }
                            }
                        }

                        // The on-air flag from settings decides which single action button
                        // appears: stop when already broadcasting, start otherwise.
                        if (state.isOnAirUhf) {
                            Box(
                                Modifier.fillMaxWidth().heightIn(min = 52.dp).clip(shapes.control)
                                    .background(colors.alertRed)
                                    .clickable(enabled = !busy, role = Role.Button) {
                                        // busy is cleared after fold returns. If the scope is
                                        // cancelled mid-request, neither the status nor the flag
                                        // is updated.
                                        scope.launch {
                                            busy = true
                                            // On failure the exception's message is shown. If that
                                            // message is null, statusMsg becomes null and no
                                            // message line appears.
                                            communityManager.goOffAirUhf().fold(
                                                onSuccess = { statusMsg = "You're off air." },
                                                onFailure = { statusMsg = it.message }
                                            )
                                            busy = false
                                        }
                                    }
                                    .padding(14.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    "GO OFF-AIR NOW",
                                    color = Color.White,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.labelLarge
                                )
                            }
                        } else {
                            // The start button is disabled both while a request is busy and while
                            // there is no GPS fix.
                            Box(
                                Modifier.fillMaxWidth().heightIn(min = 54.dp).clip(shapes.control)
                                    .background(colors.priceEmerald)
                                    .clickable(enabled = !busy && gpsFix != null, role = Role.Button) {
                                        // Copying the fix into a local val gives the coroutine a
                                        // non-null value taken at tap time, even if the parameter
                                        // changes during the request.
                                        val fix = gpsFix ?: return@clickable
                                        scope.launch {
                                            busy = true
                                            // The progress message is shown before the call and is
                                            // always replaced by the success text or the error
                                            // message once fold runs. The beacon goes out on the
                                            // stored channel; once on air, the nearby beacons are
                                            // loaded, keeping the old list if that fails.
                                            statusMsg = "Transmitting on UHF..."
                                            communityManager.goOnAirUhf(
                                                lat = fix.latitude,
                                                lon = fix.longitude,
                                                preset = selectedPreset,
                                            ).fold(
                                                onSuccess = {
                                                    nearby = communityManager.loadNearbyUhfBeacons(fix.latitude, fix.longitude).getOrDefault(nearby)
                                                    statusMsg = "G'day! Broadcasting for 4 hours."
                                                },
                                                onFailure = { statusMsg = it.message }
                                            )
                                            busy = false
                                        }
                                    }
                                    .padding(14.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // The label explains why the button does nothing while no fix is
                                // available.
                                Text(
                                    if (gpsFix != null) "SAY G'DAY ON UHF (4 HRS)" else "WAITING FOR GPS...",
                                    color = Color.White,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.labelLarge
                                )
                            }
                        }

                        // The `!!` is needed because Kotlin can't smart-cast a delegated local var
                        // like statusMsg, even after the null check above.
                        if (!statusMsg.isNullOrBlank()) {
                            Text(statusMsg!!, color = colors.sectionLabel, fontWeight = FontWeight.Medium,
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }

                    HitchCard {
                        // The heading count reflects whichever list was written last, by either
                        // the background load or a broadcast.
                        Text("TRAVELLERS ON UHF NEARBY (${nearby.size})", color = colors.sectionLabel,
                            style = MaterialTheme.typography.labelLarge)
                        if (nearby.isEmpty()) {
                            Text(
                                "No HitchNav travellers broadcasting nearby right now. Turn your dial to " +
                                    "Ch ${state.campYarnChannel} or tap Say G'Day above.",
                                color = colors.textSecondary,
                                style = MaterialTheme.typography.bodySmall
                            )
                        } else {
                            // Every item gets a row in list order. Nothing here removes duplicates
                            // or muted handles; the list is used exactly as loaded.
                            nearby.forEach { item ->
                                Row(
                                    Modifier.fillMaxWidth().clip(shapes.control).background(colors.mutedWell)
                                        .padding(12.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Weight 1 lets the handle and preset text take all width not
                                    // used by the Hide button.
                                    Column(Modifier.weight(1f)) {
                                        // Each row shows the traveller's own channel, which can
                                        // differ from the user's default Camp Yarn channel.
                                        Text("${item.handle}  •  Ch ${item.uhfChannel}", color = colors.textPrimary,
                                            fontWeight = FontWeight.Bold,
                                            style = MaterialTheme.typography.titleSmall)
                                        Text(item.preset.label, color = colors.textSecondary,
                                            style = MaterialTheme.typography.bodySmall)
                                    }
                                    Spacer(Modifier.width(8.dp))
                                    Box(
                                        Modifier
                                            .heightIn(min = 40.dp)
                                            .clip(shapes.tag)
                                            .background(colors.surfaceCard)
                                            .border(1.dp, colors.borderSubtle, shapes.tag)
                                            .clickable(role = Role.Button) { communityManager.muteUhfHandle(item.handle) }
                                            .padding(horizontal = 10.dp, vertical = 6.dp),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text("Hide", color = colors.textSecondary,
                                            style = MaterialTheme.typography.labelSmall)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one channel-guide line: a coloured channel badge followed by a title and a note. Only the
 * isAlert flag changes its look.
 */
@Composable
private fun UhfChannelRow(channel: String, title: String, note: String, isAlert: Boolean = false) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The fixed 74 dp badge width keeps titles aligned across rows, even for longer labels
        // such as "Ch 5 / 35".
        Box(
            Modifier
                .width(74.dp)
                .clip(shapes.tag)
                .background(if (isAlert) colors.alertRed else colors.forestEucalyptus)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(channel, color = Color.White, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium)
        }
        Spacer(Modifier.width(10.dp))
        // Weight 1 lets the text column take the remaining row width, so long notes wrap instead
        // of pushing the badge.
        Column(Modifier.weight(1f)) {
            Text(title, color = colors.textPrimary, style = MaterialTheme.typography.titleSmall)
            Text(note, color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}
