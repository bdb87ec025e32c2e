/*
 * Renders the community settings card. Every switch, chip and field writes straight to
 * CommunityManager, and the card draws from the CommunitySettingsState it is given, so what is
 * shown follows the manager's published state rather than local copies. Local state holds only
 * four things: whether the pledge dialog is showing, whether notifications were denied, and the
 * two text buffers. Turning Camp Mate on passes through a pledge gate, and the notification
 * permission is requested before the feature is enabled. Two private helpers draw a full-width
 * switch row and a full-width coloured button.
 */
package studio.calvaro.hitchnav.tools.community

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

import studio.calvaro.hitchnav.core.community.AcmaUhfValidator
import studio.calvaro.hitchnav.core.community.CommunityManager
import studio.calvaro.hitchnav.core.community.CommunitySettingsState
import studio.calvaro.hitchnav.core.community.UhfRadioType
import studio.calvaro.hitchnav.ui.components.HitchCard
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/**
 * The three onOpen callbacks are only forwarded to buttons, so navigation is left to the caller.
 * The UHF and Bush Telegraph buttons appear only while their features are on, but the Camp Mate
 * button is always shown.
 */
@Composable
fun CommunitySettingsCard(
    state: CommunitySettingsState,
    communityManager: CommunityManager,
    onOpenUhfCard: () -> Unit,
    onOpenCampMate: () -> Unit,
    onOpenBushTelegraph: () -> Unit,
) {
    val context = LocalContext.current
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    // Both dialog callbacks set this back to false, so the dialog closes whichever way the user
    // leaves it.
    val showPledge = remember { mutableStateOf(false) }
    // Set only from the permission result, as the inverse of granted. It becomes true only after a
    // request returns a denial, and it clears only when a later request is granted.
    val notificationPermissionDenied = remember { mutableStateOf(false) }
    // Keyed on state.uhfHandle, so the buffer is recreated whenever the manager publishes a
    // different handle. While the manager echoes back what was typed, the buffer keeps its value.
    val handleText = remember(state.uhfHandle) { mutableStateOf(state.uhfHandle) }
    val phoneText = remember(state.optionalContactPhone) {
        mutableStateOf(state.optionalContactPhone)
    }

    // The launcher is registered during composition, so it exists before any click can call
    // requestNotificationsIfNeeded.
    val notificationLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            notificationPermissionDenied.value = !granted
        }

    // Asks for the notification permission on Android 13+ when it is not granted yet.
    fun requestNotificationsIfNeeded() {
        // Below API 33 nothing is requested, so the denied warning can never appear on those
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                // When the permission is already granted, nothing is launched and no result
                // callback runs, so the denied flag keeps its earlier value.
                return
            }
            notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    HitchCard {
        Text(
            "COMMUNITY & UHF RADIO",
            style = MaterialTheme.typography.labelLarge,
            color = colors.sectionLabel,
        )
        Text(
            "Every community tool is optional and starts OFF. Works with zero accounts — even if Trip Guardian is OFF.",
            style = MaterialTheme.typography.bodySmall,
            color = colors.textSecondary,
        )

        // Switching this off only hides the UHF block below. The stored radio type, handle and
        // channel are not cleared here.
        SettingsSwitchRow(
            title = "I have a UHF CB Radio",
            subtitle = "Unlocks UHF Radio Card, legal ACMA channel guide, and Camp Yarn.",
            checked = state.hasUhfRadio,
            onCheckedChange = { communityManager.setHasUhfRadio(it) },
        )

        if (state.hasUhfRadio) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Draws one equal-width tile per enum entry, in declaration order; with two
                // entries, for example, each tile takes half the row.
                UhfRadioType.entries.forEach { type ->
                    val selected = type == state.radioType
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 46.dp)
                            .clip(shapes.control)
                            .background(if (selected) colors.brandOrange else colors.mutedWell)
                            .border(
                                1.dp,
                                if (selected) colors.brandOrangeLip else colors.borderSubtle,
                                shapes.control,
                            )
                            .clickable(role = Role.RadioButton) {
                                // Only the manager is told. The highlight moves when the new state
                                // comes back in.
                                communityManager.setRadioType(type)
                            }
                            .padding(10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            type.label,
                            style = MaterialTheme.typography.labelMedium,
                            color = if (selected) colors.onBrandOrange else colors.textPrimary,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            // take(24) trims the input before either the buffer or the manager sees it, so a
            // 30-character paste keeps only its first 24 characters. The manager is called on
            // every keystroke.
            TextField(
                value = handleText.value,
                onValueChange = {
                    handleText.value = it.take(24)
                    communityManager.setUhfHandle(handleText.value)
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("UHF Handle") },
                supportingText = { Text("Up to 24 characters.") },
                singleLine = true,
            )

            Text(
                "Default Camp Yarn Channel (ACMA Legal Simplex)",
                style = MaterialTheme.typography.labelMedium,
                color = colors.textSecondary,
            )
            // Channels 24–30 are kept only if the validator accepts them, using a fixed true flag
            // and whether the current radio type is 40-channel. If none pass, the row is empty.
            val simplexChannels = listOf(24, 25, 26, 27, 28, 29, 30)
                .filter { ch ->
                    AcmaUhfValidator.isValidChannel(ch, true, state.radioType.is40Ch)
                }
            // horizontalScroll lets the chips run past a narrow screen instead of being squeezed.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                simplexChannels.forEach { ch ->
                    val sel = ch == state.campYarnChannel
                    Box(
                        modifier = Modifier
                            .heightIn(min = 44.dp)
                            .clip(shapes.control)
                            .background(if (sel) colors.forestEucalyptus else colors.mutedWell)
                            .clickable(role = Role.RadioButton) {
                                communityManager.setCampYarnChannel(ch)
                            }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "Ch $ch",
                            style = MaterialTheme.typography.labelMedium,
                            color = if (sel) Color.White else colors.textPrimary,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            // The subtitle shows the current Camp Yarn channel, so it changes whenever a chip is
            // chosen.
            SettingsSwitchRow(
                title = "UHF Camp Yarn (Local Radio Presence)",
                subtitle = "See nearby HitchNav travellers (~5 km) and say g'day on Ch ${state.campYarnChannel}.",
                checked = state.uhfCampYarnEnabled,
                onCheckedChange = { communityManager.setUhfCampYarnEnabled(it) },
            )

            ActionFullButton(
                label = "OPEN UHF RADIO CARD",
                bg = colors.forestEucalyptus,
                ink = Color.White,
                onClick = onOpenUhfCard,
            )
        }

        SettingsSwitchRow(
            title = "Camp Mate (Nearby Breakdown & Welfare Helper)",
            subtitle = "Polls coarse ~39 km grid every 20 mins — never uploads your GPS.",
            checked = state.campMateHelperEnabled,
            onCheckedChange = { enabled ->
                if (enabled) {
                    // Without an accepted pledge, the only action is opening the dialog. The
                    // manager is not called, so the switch stays off unless the dialog is
                    // confirmed.
                    if (!state.goodSamaritanPledgeAccepted) {
                        showPledge.value = true
                    } else {
                        // The permission request is launched before enabling, but enabling does
                        // not wait for its result. The feature can therefore be on while
                        // notifications are denied, and the warning below covers that case.
                        requestNotificationsIfNeeded()
                        communityManager.setCampMateHelperEnabled(enabled)
                    }
                } else {
                    // Turning the feature off never needs the pledge or the permission.
                    communityManager.setCampMateHelperEnabled(enabled)
                }
            },
        )

        // Shown after a denial from either enable path, whether the direct switch or the pledge
        // dialog's confirm.
        if (notificationPermissionDenied.value) {
            Text(
                "Notifications are off — allow HitchNav notifications in Android Settings so nearby Camp Mate requests can alert you.",
                style = MaterialTheme.typography.bodySmall,
                color = colors.warnText,
            )
        }

        SettingsSwitchRow(
            title = "Solo Privacy Lock (UHF / Call Before GPS)",
            subtitle = "Hides your exact camp pin on roadside requests until you tap Share My Exact Pin.",
            checked = state.soloPrivacyLock,
            onCheckedChange = { communityManager.setSoloPrivacyLock(it) },
        )

        // Uses the same 24-character trim and per-keystroke write as the handle field. The buffer
        // is keyed on optionalContactPhone, so a new value from the manager replaces it.
        TextField(
            value = phoneText.value,
            onValueChange = {
                phoneText.value = it.take(24)
                communityManager.setOptionalContactPhone(phoneText.value)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Optional Contact Phone") },
            supportingText = { Text("Up to 24 characters.") },
            singleLine = true,
        )

        ActionFullButton(
            label = "OPEN CAMP MATE (ASK OR HELP)",
            bg = colors.brandOrange,
            ink = colors.onBrandOrange,
            onClick = onOpenCampMate,
        )

        SettingsSwitchRow(
            title = "Bush Telegraph (Regional Road & Camp Board)",
            subtitle = "Passive ~150 km Q&A board. Zero push alerts, 72-hour auto-erase.",
            checked = state.bushTelegraphEnabled,
            onCheckedChange = { communityManager.setBushTelegraphEnabled(it) },
        )
        if (state.bushTelegraphEnabled) {
            ActionFullButton(
                label = "OPEN BUSH TELEGRAPH",
                bg = colors.forestEucalyptus,
                ink = Color.White,
                onClick = onOpenBushTelegraph,
            )
        }
    }

    // The dialog is emitted after HitchCard rather than inside it. Confirming runs three steps in
    // order: request the permission, accept the pledge and enable Camp Mate in a single manager
    // call, then hide the dialog. Dismissing only hides it, so Camp Mate stays off.
    if (showPledge.value) {
        GoodSamaritanPledgeDialog(
            onConfirm = {
                requestNotificationsIfNeeded()
                communityManager.acceptPledgeAndEnableCampMateHelper()
                showPledge.value = false
            },
            onDismiss = { showPledge.value = false },
        )
    }
}

/**
 * Tapping the row passes !checked and the Switch passes its own new value, and both go to the same
 * callback. Any gate in the caller, such as Camp Mate's pledge check, therefore applies to either
 * tap.
 */
@Composable
private fun SettingsSwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    val colors = HitchNavTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable(role = Role.Switch) { onCheckedChange(!checked) }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all the width left after the spacer and the switch, which
        // keeps the switch at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall, color = colors.textPrimary)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = colors.textSecondary)
        }
        Spacer(Modifier.width(10.dp))
        // Because the state comes from the caller, the switch changes only when the caller's state
        // changes, not when it is tapped.
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
private fun ActionFullButton(
    label: String,
    bg: Color,
    ink: Color,
    onClick: () -> Unit,
) {
    val shapes = HitchNavTheme.shapes
    // clip comes before background and clickable, so both the fill and the press ripple follow the
    // control shape. The 48dp minimum height keeps a comfortable touch target.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(shapes.control)
            .background(bg)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label is centred so that a label wrapping onto two lines stays centred on the
        // button.
        Text(
            label,
            style = MaterialTheme.typography.labelMedium,
            color = ink,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}
