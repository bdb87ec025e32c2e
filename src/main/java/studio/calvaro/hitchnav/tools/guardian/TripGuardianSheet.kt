/*
 * Renders a full-screen Trip Guardian overlay: a dimmed, tappable backdrop with a rounded sheet
 * that holds a fixed header and a scrolling body. The sheet holds no guardian logic of its own; it
 * reads the given GuardianState and GPS fix to pick labels and enable buttons, and reports every
 * action through the caller's callbacks. Only two values live locally, the chosen check-in mode
 * and the return note, both seeded from state. The mode reaches the caller only through
 * onManualCheckIn, while the note is also saved on every keystroke. Contact verification and test
 * alerts pass straight through to GuardianContactSetupCard as suspend callbacks.
 */
package studio.calvaro.hitchnav.tools.guardian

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
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import studio.calvaro.hitchnav.core.guardian.GuardianApiResult
import studio.calvaro.hitchnav.core.guardian.GuardianDeadlineCalculator
import studio.calvaro.hitchnav.core.guardian.GuardianMode
import studio.calvaro.hitchnav.core.guardian.GuardianState
import studio.calvaro.hitchnav.core.guardian.GuardianStatus
import studio.calvaro.hitchnav.core.guardian.SafeZonePoint
import studio.calvaro.hitchnav.core.location.GpsFrame
import studio.calvaro.hitchnav.ui.CloseGlyphIcon
import studio.calvaro.hitchnav.ui.components.HitchCard
import studio.calvaro.hitchnav.ui.components.topographicParchmentBackground
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/**
 * Bottom sheet of Trip Guardian actions and settings over a dimmed backdrop that dismisses on tap.
 */
@Composable
fun TripGuardianSheet(
    state: GuardianState,
    gpsFix: GpsFrame?,
    onToggleMaster: (Boolean) -> Unit,
    onToggleSafeZoneAutoSnooze: (Boolean) -> Unit,
    onManualCheckIn: (GuardianMode, String) -> Unit,
    onSnoozeHereUntilLeave: () -> Unit,
    onSaveReturnNote: (String) -> Unit,
    onSetHomeBase: (SafeZonePoint?) -> Unit,
    onSendVerifyCode: suspend (travellerName: String, contactName: String, contactEmail: String) -> GuardianApiResult =
        { _, _, _ -> GuardianApiResult(false, -1) },
    onConfirmCode: suspend (verificationCode: String) -> GuardianApiResult =
        { _ -> GuardianApiResult(false, -1) },
    onSendTestAlert: suspend () -> GuardianApiResult =
        { GuardianApiResult(false, -1) },
    onOpenMedicalSos: () -> Unit,
    onOpenIceCard: () -> Unit,
    onOpenCampMate: () -> Unit = {},
    onOpenUhfCard: () -> Unit = {},
    onOpenBushTelegraph: () -> Unit = {},
    hasUhfRadio: Boolean = false,
    bushTelegraphEnabled: Boolean = false,
    onDismiss: () -> Unit,
) {
    // Theme colours and shapes are read once per composition and shared by every control below, so
    // all buttons use the same control shape.
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    // The selected mode is local UI state keyed on state.mode: tapping a chip changes only this
    // value, and when state.mode itself changes, remember throws the local choice away and starts
    // again from the new state value.
    var mode by remember(state.mode) { mutableStateOf(state.mode) }
    // Keyed on state.expectedReturnNote, so a change to that field replaces whatever is held here;
    // between such changes the field's own edits live only in this local value.
    var returnNote by remember(state.expectedReturnNote) { mutableStateOf(state.expectedReturnNote) }
    // Only the top corners are rounded, and the same shape is used for both the clip and the
    // border so the outline follows the clipped edge.
    val sheetShape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)

    // The backdrop fills the screen and dims it at 52% black; tapping it calls onDismiss, and the
    // sheet is aligned to its bottom edge.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.52f))
            .clickable(role = Role.Button, onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The sheet takes 92% of the available height, leaving a strip of backdrop visible at the
        // top; clip comes before background so the fill is cut to the rounded shape, and
        // topographicParchmentBackground receives the inverse of isDuskMode.
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.92f)
                .clip(sheetShape)
                .background(colors.parchmentSheet)
                .topographicParchmentBackground(!colors.isDuskMode)
                .border(1.dp, colors.borderSubtle, sheetShape)
                .pointerInput(Unit) { detectTapGestures { } },
        ) {
            // The header sits outside the scrolling column below, so the title, status and close
            // button stay in place while the body scrolls.
            Column(Modifier.fillMaxWidth().background(colors.forestEucalyptus)) {
                Row(
                    Modifier.fillMaxWidth().padding(18.dp, 14.dp, 10.dp, 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1 lets the title block take all width left over after the spacer and
                    // close button, pushing the close button to the trailing edge.
                    Column(Modifier.weight(1f)) {
                        Text(
                            "Trip Guardian",
                            color = colors.onChrome,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        // Branch order matters: the off case wins over every status, and the
                        // temporary-zone snooze must be tested before the general
                        // SNOOZED_SAFE_ZONE case because both share that status. For example,
                        // guardian on, status SNOOZED_SAFE_ZONE and temporarySafeZone null falls
                        // through to the second snooze line; any status not listed shows the
                        // formatted deadline.
                        Text(
                            when {
                                !state.isGuardianOn ->
                                    "Off — quiet safety check-ins whenever you want"
                                // Same condition as snoozedHere further down, so the subtitle and
                                // the snooze button always agree on whether the user is snoozed at
                                // a temporary spot.
                                state.status == GuardianStatus.SNOOZED_SAFE_ZONE && state.temporarySafeZone != null ->
                                    "Snoozed here — wakes automatically >2 km away"
                                state.status == GuardianStatus.SNOOZED_SAFE_ZONE ->
                                    "Snoozed in Safe Zone — wakes >2 km away"
                                state.status == GuardianStatus.QUEUED_OFFLINE ->
                                    "Active offline — sync queued for next signal"
                                else ->
                                    "Next check-in due: ${
                                        GuardianDeadlineCalculator.formatDeadlineReadable(state.deadlineUtcMs)
                                    }"
                            },
                            color = colors.onChromeMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // A 48dp circular box gives the close glyph a touch target larger than the
                    // icon itself, and it dismisses the same way the backdrop does.
                    Box(
                        Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .clickable(role = Role.Button, onClick = onDismiss),
                        contentAlignment = Alignment.Center,
                    ) {
                        CloseGlyphIcon(colors.onChrome)
                    }
                }
                // A 1dp hairline separates the header from the scrolling body.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(colors.sunsetGoldHairline),
                )
            }

            // Weight 1 gives the body all height left under the header, which is what lets
            // verticalScroll work inside a bounded sheet; navigationBarsPadding sits inside the
            // scroll so the last card can scroll clear of the system bar, plus 32dp extra bottom
            // padding.
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(16.dp, 16.dp, 16.dp, 32.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The SOS button is first in the body so it is visible without scrolling; it only
                // calls onOpenMedicalSos and takes no state.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 58.dp)
                        .clip(shapes.control)
                        .background(colors.alertRed)
                        .clickable(role = Role.Button, onClick = onOpenMedicalSos)
                        .padding(16.dp, 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "MEDICAL / SOS — 000 & HOSPITALS",
                        color = Color.White,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }

                // The main check-in button commits the locally chosen mode and note together in
                // one call.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 60.dp)
                        .clip(shapes.control)
                        .background(colors.priceEmerald)
                        .clickable(role = Role.Button) {
                            // This is the only path, besides the wake branch below, by which a
                            // chip selection leaves the sheet; choosing a chip and dismissing
                            // without checking in sends nothing.
                            onManualCheckIn(mode, returnNote)
                        }
                        .padding(16.dp, 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "CHECK IN NOW",
                        color = Color.White,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }

                // True only when status is SNOOZED_SAFE_ZONE and a temporary safe zone exists; a
                // snooze at a saved home base with no temporary zone leaves this false, so the
                // button offers a fresh snooze instead of a wake.
                val snoozedHere =
                    state.temporarySafeZone != null && state.status == GuardianStatus.SNOOZED_SAFE_ZONE
                // Enabled when snoozed here or when a fix exists; with neither, taps do nothing
                // and the label says it is waiting for GPS. onSnoozeHereUntilLeave receives no
                // coordinates, so the fix only gates the button here.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .clip(shapes.control)
                        .background(if (snoozedHere) colors.brandOrange else colors.forestEucalyptus)
                        .clickable(enabled = snoozedHere || gpsFix != null, role = Role.Button) {
                            // Tapping while snoozed here wakes the guardian with a manual check-in.
                            if (snoozedHere) {
                                // Uses the same local mode and note as the main check-in button.
                                onManualCheckIn(mode, returnNote)
                            } else {
                                onSnoozeHereUntilLeave()
                            }
                        }
                        .padding(16.dp, 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Label branches follow the same order as the click handler: snoozedHere
                    // first, then fix present. For example, not snoozed and gpsFix null gives the
                    // waiting text on a disabled button.
                    Text(
                        when {
                            snoozedHere -> "SNOOZED HERE — TAP TO WAKE GUARDIAN"
                            gpsFix != null -> "SNOOZE HERE UNTIL I LEAVE"
                            else -> "SNOOZE HERE (WAITING FOR GPS)"
                        },
                        color = if (snoozedHere) colors.onBrandOrange else Color.White,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }

                // The check-in window card lists every GuardianMode as a selectable chip.
                HitchCard {
                    Text(
                        "CHECK-IN WINDOW",
                        color = colors.sectionLabel,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // Chips scroll sideways rather than wrapping, so adding modes never grows the
                    // card's height.
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Chips appear in the enum's declaration order; selection is shown by
                        // comparing each entry with the local mode, so exactly one chip is
                        // highlighted when mode is one of the entries.
                        GuardianMode.entries.forEach { entry ->
                            val selected = entry == mode
                            Box(
                                Modifier
                                    .heightIn(min = 48.dp)
                                    .clip(shapes.control)
                                    .background(if (selected) colors.brandOrange else colors.mutedWell)
                                    .border(
                                        1.dp,
                                        if (selected) colors.brandOrangeLip else colors.borderSubtle,
                                        shapes.control,
                                    )
                                    .clickable(role = Role.RadioButton) {
                                        // Only local state changes here; no callback fires, and
                                        // recomposition moves the highlight to this chip.
                                        mode = entry
                                    }
                                    .padding(14.dp, 10.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    entry.shortLabel,
                                    color = if (selected) colors.onBrandOrange else colors.textPrimary,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.labelMedium,
                                )
                            }
                        }
                    }
                    // Fixed explanatory text, shown whichever mode is selected.
                    Text(
                        "Daily Camp checks in quietly whenever you use HitchNav or charge your phone between 6am and 8pm.",
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                HitchCard {
                    Text(
                        "TRIP NOTE (OPTIONAL)",
                        color = colors.sectionLabel,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // Each edit updates the local note and immediately calls onSaveReturnNote with
                    // the full new text, with no debounce, so the callback runs once per
                    // keystroke, including when the field is cleared to empty.
                    TextField(
                        value = returnNote,
                        onValueChange = {
                            returnNote = it
                            onSaveReturnNote(it)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Expected return") },
                        placeholder = { Text("e.g. Back at camp by sunset") },
                        supportingText = { Text("Saved as you type") },
                        singleLine = true,
                    )
                }

                // The quick tools card groups navigation shortcuts; two of its buttons appear only
                // when their flags are set.
                HitchCard {
                    Text(
                        "QUICK TOOLS",
                        color = colors.sectionLabel,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // Always shown; its callback defaults to a no-op, so a caller that omits
                    // onOpenCampMate gets a button that does nothing.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp)
                            .clip(shapes.control)
                            .background(colors.ochreAmber)
                            .clickable(role = Role.Button, onClick = onOpenCampMate)
                            .padding(14.dp, 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "ASK NEARBY TRAVELLERS FOR A HAND",
                            color = colors.onBrandOrange,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                    // Hidden unless hasUhfRadio is true; both the flag and onOpenUhfCard default
                    // to off and a no-op, so a caller must pass both for a working button.
                    if (hasUhfRadio) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 50.dp)
                                .clip(shapes.control)
                                .background(colors.forestEucalyptus)
                                .clickable(role = Role.Button, onClick = onOpenUhfCard)
                                .padding(14.dp, 10.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                "OPEN UHF RADIO & CAMP YARN",
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                    // Same pattern as the UHF button, driven by bushTelegraphEnabled and
                    // onOpenBushTelegraph.
                    if (bushTelegraphEnabled) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 50.dp)
                                .clip(shapes.control)
                                .background(colors.forestEucalyptus)
                                .clickable(role = Role.Button, onClick = onOpenBushTelegraph)
                                .padding(14.dp, 10.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                "OPEN BUSH TELEGRAPH",
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                    // Opens the ICE card through onOpenIceCard, a required parameter, so this
                    // button always has a real handler.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp)
                            .clip(shapes.control)
                            .background(colors.brandOrange)
                            .clickable(role = Role.Button, onClick = onOpenIceCard)
                            .padding(14.dp, 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "OPEN LOCK-SCREEN ICE CARD",
                            color = colors.onBrandOrange,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                    // Toggles the home base: enabled when one is saved or a fix exists. For
                    // example, no home base and no fix leaves it disabled; a saved home base
                    // clears it even if a fix is available.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 50.dp)
                            .clip(shapes.control)
                            .background(colors.mutedWell)
                            .border(1.dp, colors.borderSubtle, shapes.control)
                            .clickable(enabled = state.homeBase != null || gpsFix != null, role = Role.Button) {
                                // Clears a saved home base, otherwise saves the current fix as one.
                                if (state.homeBase != null) {
                                    onSetHomeBase(null)
                                } else if (gpsFix != null) {
                                    // The gpsFix check above also lets Kotlin smart-cast the
                                    // nullable parameter here; the point is always named "Home
                                    // Base" and uses the fix's latitude and longitude.
                                    onSetHomeBase(
                                        SafeZonePoint("Home Base", gpsFix.latitude, gpsFix.longitude),
                                    )
                                }
                            }
                            .padding(14.dp, 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The label follows the same homeBase test as the click handler, so the
                        // text always names the action a tap will take.
                        Text(
                            if (state.homeBase != null) {
                                "CLEAR SAVED HOME BASE"
                            } else {
                                "SAVE CURRENT LOCATION AS HOME BASE"
                            },
                            color = colors.textPrimary,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }

                // Both settings rows are plain forwards to the caller; neither switch holds local
                // state, so their checked values only change when the caller updates state.
                HitchCard {
                    Text(
                        "GUARDIAN SETTINGS",
                        color = colors.sectionLabel,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // Tapping anywhere on the row sends the negation of the current toggle value,
                    // the same value the Switch would send; Role.Switch lets accessibility
                    // services announce the whole row as one switch.
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 52.dp).clickable(role = Role.Switch) {
                            onToggleMaster(!state.toggles.tripGuardianEnabled)
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                "Trip Guardian Active",
                                color = colors.textPrimary,
                                style = MaterialTheme.typography.titleSmall,
                            )
                            Text(
                                "Off by default until you switch it on.",
                                color = colors.textSecondary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Spacer(Modifier.width(12.dp))
                        // The Switch also reports directly through onToggleMaster, so both the row
                        // and the switch route to a single callback.
                        Switch(
                            checked = state.toggles.tripGuardianEnabled,
                            onCheckedChange = onToggleMaster,
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = Color.White,
                                checkedTrackColor = colors.priceEmerald,
                            ),
                        )
                    }
                    // Same row-plus-switch pattern as the master toggle, reading and negating
                    // safeZoneAutoSnoozeEnabled.
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 52.dp).clickable(role = Role.Switch) {
                            onToggleSafeZoneAutoSnooze(!state.safeZoneAutoSnoozeEnabled)
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                "Safe-Zone Auto-Snooze",
                                color = colors.textPrimary,
                                style = MaterialTheme.typography.titleSmall,
                            )
                            Text(
                                "Optional — snooze at a saved Home Base or stay active year-round on the road.",
                                color = colors.textSecondary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Spacer(Modifier.width(12.dp))
                        Switch(
                            checked = state.safeZoneAutoSnoozeEnabled,
                            onCheckedChange = onToggleSafeZoneAutoSnooze,
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = Color.White,
                                checkedTrackColor = colors.priceEmerald,
                            ),
                        )
                    }
                }

                // Takes no parameters, so it does not depend on the guardian state passed to this
                // sheet.
                BatteryReliabilityRow()

                // Receives the three suspend callbacks unchanged; when the caller omits them, the
                // defaults return a fixed GuardianApiResult built from false and -1 with no other
                // effect.
                GuardianContactSetupCard(state, onSendVerifyCode, onConfirmCode, onSendTestAlert)
            }
        }
    }
}
