/*
 * Shows a breakdown helper screen in three cards: the current position with road and nearest town,
 * the user's roadside cover with a call button, and an emergency fallback with a dial button, a
 * map hand-off and a collapsible offline checklist. Cover state is read once from
 * RoadsideAssistanceStore into remembered state. It changes only when the edit dialog saves
 * through the store. The GPS fix starts a background nearest-town lookup, and the fix, road name,
 * town and cover are folded into one breakdown message that the copy and SMS buttons share.
 * Results of user actions are reported through a snackbar launched on the screen's coroutine
 * scope.
 */
package studio.calvaro.hitchnav.tools.roadside

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import studio.calvaro.hitchnav.core.location.GpsFrame
import studio.calvaro.hitchnav.ui.components.HitchCard
import studio.calvaro.hitchnav.ui.ScreenTopBar
import studio.calvaro.hitchnav.ui.components.topographicParchmentBackground
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.ui.theme.tabular

/**
 * Roadside Assistance — breakdown location card, saved roadside cover and emergency fallback.
 *
 * @param gpsFix Latest GPS fix, or null before a lock.
 * @param roadName Current road name, shown when not blank.
 * @param defaultTowRego Tow vehicle rego used when the saved profile has none.
 * @param onCheckNearestSignal Opens the nearest-signal check on the map.
 * @param onBack Navigates back.
 */
@Composable
fun RoadsideAssistanceScreen(
    gpsFix: GpsFrame?,
    roadName: String?,
    defaultTowRego: String = "",
    onCheckNearestSignal: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The one context here serves the store, the town lookup, the clipboard service and every
    // startActivity call below.
    val context = LocalContext.current
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    // Click handlers are not coroutines, so the suspending showSnackbar calls are launched on this
    // composition-bound scope, which is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Remembered so queued snackbars survive recomposition; the Scaffold's SnackbarHost reads from
    // this same instance.
    val snackbarHostState = remember { SnackbarHostState() }
    // The remember has no keys, so the profile is loaded and resolved only on first composition. A
    // later change to defaultTowRego does not reseed it. Only the dialog's onSave replaces this
    // value. Example: a saved tow rego "" with defaultTowRego "ABC1" resolves a copy with "ABC1",
    // while a saved "XYZ9" is kept as is.
    var effectiveCover by remember {
        // The profile is read synchronously, inside the remember block, during the first
        // composition.
        val initial = RoadsideAssistanceStore.loadProfile(context)
        // Seed the tow rego from the caller only when the saved profile has none.
        mutableStateOf(
            RoadsideAssistanceStore.resolveEffectiveCover(
                if (initial.towVehicleRego.isBlank() && defaultTowRego.isNotBlank()) {
                    // This copy exists only in memory; nothing is written to the store at this
                    // point.
                    initial.copy(towVehicleRego = defaultTowRego)
                } else {
                    // Used both when the profile already has a tow rego and when the caller
                    // supplies a blank default.
                    initial
                },
            ),
        )
    }
    // Controls whether the edit dialog at the bottom of this function is composed at all.
    var showEditDialog by remember { mutableStateOf(false) }
    // Starts collapsed on every entry to the screen, because it is plain remembered state.
    var showChecklist by remember { mutableStateOf(false) }
    // Holds null until a lookup completes. A lost fix does not reset it, because the effect below
    // returns early without assigning.
    var nearestTown by remember { mutableStateOf<NearestTownMatch?>(null) }

    // Keyed on the coordinates rather than the whole frame, so accuracy or timestamp updates do
    // not restart the lookup. A coordinate change cancels any lookup in flight and starts a new
    // one.
    LaunchedEffect(gpsFix?.latitude, gpsFix?.longitude) {
        // With no fix there is nothing to look up, and the previous match is left in place.
        val frame = gpsFix ?: return@LaunchedEffect
        // The lookup runs on the IO dispatcher. The assignment to state happens after withContext
        // returns, back on the effect's own dispatcher.
        nearestTown = withContext(Dispatchers.IO) {
            // The town list is looked up afresh for every coordinate change.
            resolveNearestTown(context, frame)
        }
    }

    // Rebuilt only when the fix, road name, town match or cover changes. The copy and SMS buttons
    // both read this one string, so they always send identical text.
    val smsMessage = remember(gpsFix, roadName, nearestTown, effectiveCover) {
        // Coordinates and accuracy arrive as null when there is no fix, so the summary is still
        // built before a GPS lock.
        RoadsideLocationHelper.buildBreakdownSummary(
            lat = gpsFix?.latitude,
            lon = gpsFix?.longitude,
            accuracyMeters = gpsFix?.accuracyMeters,
            roadName = roadName,
            nearestTown = nearestTown,
            cover = effectiveCover,
        )
    }

    // The dialog is composed outside this Scaffold, so it overlays the whole screen rather than
    // one list item.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = { ScreenTopBar(title = "Roadside Assistance", onBack = onBack) },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
        containerColor = colors.canvas,
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .topographicParchmentBackground(!colors.isDuskMode)
                .navigationBarsPadding(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {

            // Card 1 — WHERE AM I?
            item {
                // The first card gives coordinates to read aloud and the two share buttons.
                HitchCard {
                    Text(
                        text = "WHERE AM I? (READ TO ROADSIDE OR 000)",
                        style = MaterialTheme.typography.labelLarge,
                        color = colors.sectionLabel,
                    )
                    // gpsFix is a function parameter, so this check smart-casts it and the branch
                    // below reads its fields without safe calls.
                    if (gpsFix != null) {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = shapes.control,
                            color = colors.mutedWell,
                            border = BorderStroke(1.dp, colors.borderSubtle),
                        ) {
                            Column(
                                modifier = Modifier.padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                // The same position is shown twice: in decimal degrees here and in
                                // degrees-minutes-seconds on the next line.
                                Text(
                                    text = RoadsideLocationHelper.formatDecimalDegrees(
                                        gpsFix.latitude,
                                        gpsFix.longitude,
                                    ),
                                    style = MaterialTheme.typography.headlineSmall.tabular(),
                                    color = colors.textPrimary,
                                    fontWeight = FontWeight.Bold,
                                )
                                Text(
                                    text = RoadsideLocationHelper.formatDms(gpsFix.latitude, gpsFix.longitude),
                                    style = MaterialTheme.typography.titleMedium.tabular(),
                                    color = colors.forestEucalyptus,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                // Accuracy is rounded to whole metres, so 4.6 m displays as "±5
                                // m". The age text is derived from the frame's timestamp.
                                Text(
                                    text = "Accuracy ±${gpsFix.accuracyMeters.roundToInt()} m · Updated " +
                                        RoadsideLocationHelper.formatFixAge(gpsFix.timestamp),
                                    style = MaterialTheme.typography.bodySmall.tabular(),
                                    color = colors.textSecondary,
                                )
                            }
                        }
                        // Null or whitespace-only road names are hidden rather than printed as an
                        // empty "Road:" line.
                        if (!roadName.isNullOrBlank()) {
                            Text(
                                text = "Road: $roadName",
                                style = MaterialTheme.typography.titleSmall,
                                color = colors.textPrimary,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                        // nearestTown is a delegated state property, which Kotlin cannot
                        // smart-cast, hence the non-null assertion after this check.
                        if (nearestTown != null) {
                            Text(
                                text = "Nearest town: ${nearestTown!!.summaryLine}",
                                style = MaterialTheme.typography.titleSmall,
                                color = colors.brandOrange,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    } else {
                        // The share buttons below stay visible in this branch and send the summary
                        // built without coordinates.
                        Text(
                            text = "Waiting for GPS lock — step clear of heavy roof cover if indoors.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.warnText,
                        )
                    }

                    // Equal weights split the row evenly between the two share buttons.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The safe cast leaves clipboard null if the service is not a
                        // ClipboardManager, and setPrimaryClip is then skipped. "Breakdown
                        // Location" is only the clip's label; the body is smsMessage.
                        Button(
                            onClick = {
                                val clipboard =
                                    context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                                clipboard?.setPrimaryClip(ClipData.newPlainText("Breakdown Location", smsMessage))
                                scope.launch {
                                    // The snackbar text is fixed and does not depend on the
                                    // clipboard result.
                                    snackbarHostState.showSnackbar("Copied")
                                }
                            },
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 56.dp),
                            shape = shapes.control,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = colors.forestEucalyptus,
                                contentColor = Color.White,
                            ),
                        ) {
                            Text(text = "Copy location")
                        }
                        // ACTION_SENDTO with a bare "smsto:" URI opens a messaging composer with
                        // no recipient and the body prefilled from the "sms_body" extra.
                        // runCatching catches the exception thrown when no app handles the intent
                        // and shows the snackbar instead.
                        Button(
                            onClick = {
                                val textIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"))
                                    .apply { putExtra("sms_body", smsMessage) }
                                runCatching { context.startActivity(textIntent) }
                                    .onFailure {
                                        scope.launch {
                                            snackbarHostState.showSnackbar("No messaging app installed.")
                                        }
                                    }
                            },
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 56.dp),
                            shape = shapes.control,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = colors.brandOrange,
                                contentColor = colors.onBrandOrange,
                            ),
                        ) {
                            Text(text = "SMS location")
                        }
                    }
                }
            }

            // Card 2 — roadside cover.
            item {
                // The second card shows the resolved cover. Its heading, Edit link and call button
                // all depend on isFleetLocked.
                HitchCard {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A fleet-locked cover gets the fleet heading and no Edit link, so the
                        // dialog cannot be opened from this header.
                        Text(
                            text = if (effectiveCover.isFleetLocked) "FLEET ROADSIDE SUPPORT" else "MY ROADSIDE COVER",
                            style = MaterialTheme.typography.labelLarge,
                            color = colors.sectionLabel,
                        )
                        if (!effectiveCover.isFleetLocked) {
                            // Only sets the flag; the dialog itself is composed at the end of
                            // RoadsideAssistanceScreen.
                            TextButton(
                                onClick = { showEditDialog = true },
                                modifier = Modifier.heightIn(min = 44.dp),
                            ) {
                                Text(
                                    text = "Edit",
                                    color = colors.brandOrange,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                    Text(
                        text = effectiveCover.providerTitle,
                        style = MaterialTheme.typography.titleLarge,
                        color = colors.textPrimary,
                        fontWeight = FontWeight.Bold,
                    )
                    // A blank phone number switches this line to a setup prompt, matching the call
                    // button's "SET UP" label.
                    if (effectiveCover.phoneNumber.isNotBlank()) {
                        Text(
                            text = "Phone: ${effectiveCover.phoneNumber}",
                            style = MaterialTheme.typography.titleMedium.tabular(),
                            color = colors.forestEucalyptus,
                            fontWeight = FontWeight.SemiBold,
                        )
                    } else {
                        Text(
                            text = "Tap Edit to choose your motoring club or enter your insurer phone number.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.textSecondary,
                        )
                    }
                    // The label comes from the cover, so the same line serves a membership number
                    // or a fleet ID.
                    if (effectiveCover.membershipOrFleetIdValue.isNotBlank()) {
                        Text(
                            text = "${effectiveCover.membershipOrFleetIdLabel}: ${effectiveCover.membershipOrFleetIdValue}",
                            style = MaterialTheme.typography.bodyMedium.tabular(),
                            color = colors.textPrimary,
                        )
                    }
                    // Each rego is added only when non-blank and the parts are joined with " · ".
                    // Example: tow "ABC1" and a blank van give "Tow: ABC1", while both set give
                    // "Tow: ABC1 · Van: XYZ9".
                    if (effectiveCover.towVehicleRego.isNotBlank() || effectiveCover.vanRego.isNotBlank()) {
                        Text(
                            text = buildList {
                                if (effectiveCover.towVehicleRego.isNotBlank()) {
                                    add("Tow: ${effectiveCover.towVehicleRego}")
                                }
                                if (effectiveCover.vanRego.isNotBlank()) {
                                    add("Van: ${effectiveCover.vanRego}")
                                }
                            }.joinToString(" · "),
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.textPrimary,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                    // Notes appear only when they are non-blank; otherwise nothing is drawn in
                    // this spot.
                    if (effectiveCover.notesOrInstructions.isNotBlank()) {
                        Text(
                            text = effectiveCover.notesOrInstructions,
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.textSecondary,
                        )
                    }
                    // The button is disabled only for a fleet-locked cover with a blank phone.
                    // Filtering "13 11 11" gives "131111". If the phone text has no digits or '+',
                    // the click opens the editor for a cover that is not locked. For a locked
                    // cover nothing happens.
                    Button(
                        onClick = {
                            // Keep only what a dialler accepts.
                            val dialable = effectiveCover.phoneNumber.filter { it.isDigit() || it == '+' }
                            if (dialable.isNotEmpty()) {
                                runCatching {
                                    // ACTION_DIAL only prefills the dialler, so the user still
                                    // places the call and no call permission is needed.
                                    // runCatching drops the failure without any message.
                                    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$dialable")))
                                }
                            } else if (!effectiveCover.isFleetLocked) {
                                // Reached only when the phone text contains no diallable
                                // characters.
                                showEditDialog = true
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp),
                        enabled = effectiveCover.phoneNumber.isNotBlank() || !effectiveCover.isFleetLocked,
                        shape = shapes.control,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colors.forestEucalyptus,
                            contentColor = Color.White,
                        ),
                    ) {
                        // The label shows the phone as stored, spaces included, not the filtered
                        // digits that are dialled.
                        Text(
                            text = if (effectiveCover.phoneNumber.isNotBlank()) {
                                "CALL ROADSIDE (${effectiveCover.phoneNumber})"
                            } else {
                                "SET UP ROADSIDE COVER"
                            },
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            // Card 3 — emergency and no-signal fallback.
            item {
                // The third card shows the emergency dial, the map hand-off and the offline
                // checklist. None of it depends on the GPS fix or the cover.
                HitchCard {
                    Text(
                        text = "EMERGENCY & NO-SIGNAL FALLBACK",
                        style = MaterialTheme.typography.labelLarge,
                        color = colors.alertRed,
                    )
                    // Works the same whatever the cover or GPS state.
                    Button(
                        onClick = {
                            runCatching {
                                // Like the roadside call, this only prefills the dialler with the
                                // number on the button label. An exception from startActivity is
                                // swallowed.
                                context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:000")))
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp),
                        shape = shapes.control,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colors.alertRed,
                            contentColor = Color.White,
                        ),
                    ) {
                        Text(text = "CALL 000")
                    }
                    Text(
                        text = "Life-threatening emergencies only. Compatible mobiles can connect via another carrier's network when your own SIM has no bars.",
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.textSecondary,
                    )
                    // The screen does no signal lookup itself; the click goes straight to the
                    // caller's callback.
                    OutlinedButton(
                        onClick = onCheckNearestSignal,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp),
                        shape = shapes.control,
                        border = BorderStroke(1.5.dp, colors.forestEucalyptus),
                    ) {
                        Text(
                            text = "Check Nearest Signal on Map",
                            style = MaterialTheme.typography.labelLarge,
                            color = colors.forestEucalyptus,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // clip comes before background so the tinted area gets rounded corners.
                    // clickable comes before padding, so the padded area is also tappable.
                    // Role.Button tells accessibility services that the whole row is a toggle.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .clip(shapes.control)
                            .background(colors.mutedWell)
                            .clickable(role = Role.Button) { showChecklist = !showChecklist }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "Outback Breakdown Checklist (Offline)",
                            style = MaterialTheme.typography.titleSmall,
                            color = colors.textPrimary,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Mirrors showChecklist, so the label always names the action the next tap
                        // will perform.
                        Text(
                            text = if (showChecklist) "HIDE" else "SHOW",
                            style = MaterialTheme.typography.labelMedium,
                            color = colors.brandOrange,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // The steps are constant strings held in code, so the list shows with no
                    // network.
                    if (showChecklist) {
                        Column(
                            modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // Each string carries its own step number; the order of this list is
                            // the order shown.
                            val steps = listOf(
                                "1. Pull well clear of the road onto firm ground and switch on hazard lights.",
                                "2. Stay with your vehicle and caravan — they provide shade and are much easier to spot.",
                                "3. Raise the bonnet as a clear visual breakdown sign to passing road trains and travellers.",
                                "4. Ration drinking water calmly and monitor UHF Ch 40 (or Ch 18 for fellow caravanners).",
                                "5. If in danger with zero mobile signal, activate your registered PLB or satellite messenger.",
                            )
                            steps.forEach { step ->
                                Text(
                                    text = step,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = colors.textPrimary,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The save path writes through the store and then re-resolves the returned profile. The card
    // therefore shows whatever saveProfile returned, not the raw dialog input. The dialog closes
    // before the "Saved" snackbar is launched.
    if (showEditDialog) {
        // The dialog edits the consumer profile behind the resolved cover, not the resolved cover
        // itself.
        EditRoadsideCoverDialog(
            initial = effectiveCover.consumerProfile,
            onSave = { updated ->
                val saved = RoadsideAssistanceStore.saveProfile(context, updated)
                effectiveCover = RoadsideAssistanceStore.resolveEffectiveCover(saved)
                showEditDialog = false
                scope.launch { snackbarHostState.showSnackbar("Saved") }
            },
            onDismiss = { showEditDialog = false },
        )
    }
}

/**
 * Offers a modal form for the consumer roadside profile. Every field is copied from initial into
 * local state when the dialog enters composition. Because the screen removes the dialog when it
 * closes, each opening starts again from the current profile. Preset chips set the provider key
 * and can prefill or clear the name and phone. Save returns one complete RoadsideCoverProfile
 * built from all the fields. Cancel, a tap outside or back calls onDismiss, and the edits are
 * dropped.
 */
@Composable
private fun EditRoadsideCoverDialog(
    initial: RoadsideCoverProfile,
    onSave: (RoadsideCoverProfile) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    // The saved providerKey is mapped back to a preset so the matching chip starts selected.
    var selectedPreset by remember { mutableStateOf(RoadsideClubPreset.fromKey(initial.providerKey)) }
    var providerName by remember { mutableStateOf(initial.providerName) }
    var phoneNumber by remember { mutableStateOf(initial.phoneNumber) }
    var membershipNumber by remember { mutableStateOf(initial.membershipNumber) }
    var towRego by remember { mutableStateOf(initial.towVehicleRego) }
    var vanRego by remember { mutableStateOf(initial.vanRego) }
    var notes by remember { mutableStateOf(initial.notes) }

    // onDismissRequest shares the Cancel callback, so a tap outside or back discards edits the
    // same way.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    onSave(
                        RoadsideCoverProfile(
                            providerKey = selectedPreset.key,
                            providerName = providerName,
                            phoneNumber = phoneNumber,
                            membershipNumber = membershipNumber,
                            towVehicleRego = towRego,
                            vanRego = vanRego,
                            notes = notes,
                        ),
                    )
                },
            ) {
                // Save passes the fields as typed, untrimmed; the caller decides what to persist.
                Text(text = "Save")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = "Cancel")
            }
        },
        title = { Text(text = "Roadside assistance cover") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = "Pick your motoring club or custom insurer:",
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.textSecondary,
                )
                // The chips scroll horizontally so every preset fits inside the narrow dialog
                // width.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // One chip is drawn per enum entry, in declaration order, and the chips act as
                    // a single-choice group.
                    RoadsideClubPreset.entries.forEach { preset ->
                        val isSelected = preset == selectedPreset
                        // A selected chip is filled and outlined in the accent colours; the others
                        // use the muted well and subtle border.
                        Box(
                            modifier = Modifier
                                .heightIn(min = 40.dp)
                                .clip(shapes.pill)
                                .background(
                                    if (isSelected) colors.forestEucalyptus else colors.mutedWell,
                                )
                                .border(
                                    width = 1.dp,
                                    color = if (isSelected) colors.brandOrange else colors.borderSubtle,
                                    shape = shapes.pill,
                                )
                                .clickable(role = Role.RadioButton) {
                                    // Selecting a chip always updates the key, even when the name
                                    // and phone are left alone.
                                    selectedPreset = preset
                                    if (preset != RoadsideClubPreset.CUSTOM) {
                                        // Any typed name is overwritten. A preset with display
                                        // name "X" and state label "Y" gives "X (Y)".
                                        providerName = "${preset.displayName} (${preset.stateLabel})"
                                        // The preset's phone replaces whatever phone was entered.
                                        phoneNumber = preset.defaultPhone
                                    } else {
                                        // Clear values that were prefilled from a club preset.
                                        if (providerName.contains("13 11 11") ||
                                            RoadsideClubPreset.entries.any { providerName.startsWith(it.displayName) }
                                        ) {
                                            // A name the user typed that happens to start with a
                                            // preset's display name is cleared too.
                                            providerName = ""
                                        }
                                        // Only an exact match of this string is cleared; any other
                                        // phone number stays as it is.
                                        if (phoneNumber == "13 11 11") phoneNumber = ""
                                    }
                                }
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The CUSTOM entry is labelled "Custom" rather than with its display
                            // name.
                            Text(
                                text = if (preset == RoadsideClubPreset.CUSTOM) "Custom" else preset.displayName,
                                style = MaterialTheme.typography.labelMedium,
                                color = if (isSelected) Color.White else colors.textPrimary,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }

                // Edits here after a preset is chosen are kept; the preset key stays as selected.
                OutlinedTextField(
                    value = providerName,
                    onValueChange = { providerName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(text = "Provider name") },
                    singleLine = true,
                )

                // Free text is accepted; the screen strips non-dialable characters only when
                // calling.
                OutlinedTextField(
                    value = phoneNumber,
                    onValueChange = { phoneNumber = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(text = "Phone number") },
                    singleLine = true,
                )

                // Saved as membershipNumber; the screen shows it through the cover's
                // membership-or-fleet-ID fields.
                OutlinedTextField(
                    value = membershipNumber,
                    onValueChange = { membershipNumber = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(text = "Membership number") },
                    singleLine = true,
                )

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The two rego fields share one row with equal weights.
                    OutlinedTextField(
                        value = towRego,
                        onValueChange = { towRego = it },
                        modifier = Modifier.weight(1f),
                        label = { Text(text = "Tow vehicle rego") },
                        singleLine = true,
                    )
                    // The label allows several van regos, but they are stored as one string.
                    OutlinedTextField(
                        value = vanRego,
                        onValueChange = { vanRego = it },
                        modifier = Modifier.weight(1f),
                        label = { Text(text = "Van rego(s)") },
                        singleLine = true,
                    )
                }

                // Kept single-line like the other fields, so a newline cannot be typed into the
                // notes.
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(text = "Notes for driver / crew") },
                    singleLine = true,
                )
            }
        },
    )
}
