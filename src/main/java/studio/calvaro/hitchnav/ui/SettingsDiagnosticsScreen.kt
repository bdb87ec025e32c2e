/*
 * Settings: the theme, Hitch's voice and wake word, road-safety alerts, routing and touring
 * preferences, Trip Guardian, the community features, offline maps, help, the beta report and app
 * updates. Every change goes to the callback or manager ScreenRouter hands in; the screen keeps no
 * setting of its own.
 */
package studio.calvaro.hitchnav.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import studio.calvaro.hitchnav.core.audio.OfflineSpeechPackChecker
import studio.calvaro.hitchnav.core.community.CommunityManager
import studio.calvaro.hitchnav.core.community.CommunitySettingsState
import studio.calvaro.hitchnav.core.data.AppUpdateUiState
import studio.calvaro.hitchnav.core.data.OfflineMapsSnapshot
import studio.calvaro.hitchnav.core.data.RigProfile
import studio.calvaro.hitchnav.core.data.RouteBriefingMode
import studio.calvaro.hitchnav.core.data.TouringSettings
import studio.calvaro.hitchnav.core.guardian.GuardianState
import studio.calvaro.hitchnav.core.guardian.RoadSafetySettings
import studio.calvaro.hitchnav.core.voice.HitchIntentRouter
import studio.calvaro.hitchnav.core.voice.HitchSpeechQueue
import studio.calvaro.hitchnav.core.voice.HitchWakeWordManager
import studio.calvaro.hitchnav.core.voice.WakeWordUiState
import studio.calvaro.hitchnav.tools.antenna.AntennaChipButton
import studio.calvaro.hitchnav.tools.community.CommunitySettingsCard
import studio.calvaro.hitchnav.ui.components.HitchCard
import studio.calvaro.hitchnav.ui.components.HitchPrimaryButton
import studio.calvaro.hitchnav.ui.components.HitchSecondaryButton
import studio.calvaro.hitchnav.ui.components.HitchVoiceSettingsCard
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.ui.theme.HitchThemeMode

/**
 * The screen is stateless: every value it shows comes in as a parameter, and every change goes out
 * through a callback or a passed manager. A control therefore shows its new value only after the
 * caller passes the updated state back in.
 */
@Suppress("LongParameterList", "UNUSED_PARAMETER")
@Composable
fun SettingsDiagnosticsScreen(
    intentRouter: HitchIntentRouter,
    speechQueue: HitchSpeechQueue,
    autoFuelStopPromptEnabled: Boolean,
    onToggleAutoFuelStopPrompt: (Boolean) -> Unit,
    roadSafetySettings: RoadSafetySettings,
    onToggleOverspeedChime: (Boolean) -> Unit,
    onTogglePassiveClearance: (Boolean) -> Unit,
    onToggleStormWarnings: (Boolean) -> Unit,
    onToggleDuskWarning: (Boolean) -> Unit,
    onToggleMobileSignalAlerts: (Boolean) -> Unit,
    onToggleShareAnonymousCoverage: (Boolean) -> Unit,
    onToggleAvoidUnsealed: (Boolean) -> Unit,
    onToggleAvoidTolls: (Boolean) -> Unit,
    onToggleAvoidFerries: (Boolean) -> Unit,
    touringSettings: TouringSettings,
    rigProfile: RigProfile?,
    onToggleCampFeeFree: (Boolean) -> Unit,
    onToggleCampFeeDonation: (Boolean) -> Unit,
    onToggleCampFeePaid: (Boolean) -> Unit,
    onToggleCampFeeUnverified: (Boolean) -> Unit,
    onToggleOvernightPrompt: (Boolean) -> Unit,
    onAdjustStopDrivingByMinutes: (Int) -> Unit,
    onSelectFuelFraction: (Double) -> Unit,
    onSelectRouteBriefingMode: (RouteBriefingMode) -> Unit,
    offlineMapsSnapshot: OfflineMapsSnapshot,
    onOpenOfflineMaps: () -> Unit,
    themeMode: HitchThemeMode,
    onChangeThemeMode: (HitchThemeMode) -> Unit,
    guardianState: GuardianState,
    onToggleTripGuardian: (Boolean) -> Unit,
    communityState: CommunitySettingsState,
    communityManager: CommunityManager,
    wakeWordState: WakeWordUiState,
    wakeWordManager: HitchWakeWordManager,
    onOpenUhfCard: () -> Unit,
    onOpenCampMate: () -> Unit,
    onOpenBushTelegraph: () -> Unit,
    onOpenIceCard: () -> Unit,
    onOpenVoiceBench: () -> Unit,
    onOpenStepByStepHelp: () -> Unit,
    onOpenFreeDriveHelp: () -> Unit,
    updateState: AppUpdateUiState,
    onCheckForUpdates: () -> Unit,
    onUpdateNow: () -> Unit,
    onBack: () -> Unit,
) {
    val colors = HitchNavTheme.colors
    // The top bar stays fixed. weight(1f) gives the LazyColumn all the height left under it, and
    // only that part scrolls.
    Column(modifier = Modifier.fillMaxSize().background(colors.canvas)) {
        ScreenTopBar("Settings", onBack)
        // Every item has a fixed key, so Compose tracks each section by key rather than by
        // position. Keys must stay unique within the list, because LazyColumn rejects duplicates.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(horizontal = HitchNavTheme.layout.outerGutter, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item(key = "theme") {
                SettingsSection("DISPLAY") {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // There is one equal-width chip for each HitchThemeMode entry, and the
                        // chip matching themeMode is highlighted. A tap only calls
                        // onChangeThemeMode, so the highlight moves once the caller passes the new
                        // mode back.
                        HitchThemeMode.entries.forEach { mode ->
                            AntennaChipButton(mode.label, themeMode == mode, { onChangeThemeMode(mode) }, Modifier.weight(1f))
                        }
                    }
                }
            }
            item(key = "voice") {
                HitchVoiceSettingsCard(speechQueue)
            }
            item(key = "offline_speech") {
                // whether Hitch can listen and speak without signal, with the steps to get there
                val context = LocalContext.current
                // collectAsState subscribes this item to the speech queue's state, so a change of
                // voice pack recomposes it.
                val voicePack = speechQueue.state.collectAsState().value.voicePack
                // remember keyed on voicePack runs the check once for each pack, not on every
                // recomposition. The result stays until voicePack changes or the item is disposed,
                // for example by scrolling off the list.
                val readiness = remember(voicePack) { OfflineSpeechPackChecker.check(context, voicePack) }
                SettingsSection("OFFLINE SPEECH") {
                    Text(readiness.plainSummary, color = colors.textPrimary)
                    // Each step gets a tick when it is complete and an open circle otherwise, with
                    // its instruction beneath.
                    readiness.parkedWifiChecklist.forEach { step ->
                        Text((if (step.isComplete) "✓ " else "○ ") + step.title, color = colors.textPrimary)
                        Text(step.instruction, style = MaterialTheme.typography.bodySmall, color = colors.textSecondary)
                    }
                }
            }
            item(key = "wake_word") {
                SettingsSection("HANDS-FREE") {
                    // The switches read wakeWordState but write through method references on
                    // wakeWordManager. What they show changes only when the state passed in
                    // reflects the manager's update.
                    SettingsSwitch("\"Hey Hitch\" wake word", wakeWordState.isEnabled, wakeWordManager::setHandsFreeEnabled)
                    SettingsSwitch("Bluetooth push-to-talk", wakeWordState.bluetoothPttEnabled, wakeWordManager::setBluetoothPttEnabled)
                    HitchSecondaryButton(text = "VOICE TEST BENCH", onClick = onOpenVoiceBench)
                }
            }
            item(key = "road_safety") {
                SettingsSection("ROAD SAFETY ALERTS") {
                    SettingsSwitch("Overspeed chime", roadSafetySettings.overspeedChimeEnabled, onToggleOverspeedChime)
                    SettingsSwitch("Low bridge & weight alerts", roadSafetySettings.passiveClearanceEnabled, onTogglePassiveClearance)
                    SettingsSwitch("Storm warnings", roadSafetySettings.stormWarningsEnabled, onToggleStormWarnings)
                    SettingsSwitch("Dusk warning", roadSafetySettings.duskWarningEnabled, onToggleDuskWarning)
                    SettingsSwitch("Mobile signal alerts", roadSafetySettings.mobileSignalAlertsEnabled, onToggleMobileSignalAlerts)
                    SettingsSwitch("Share anonymous coverage", roadSafetySettings.shareAnonymousCoverageEnabled, onToggleShareAnonymousCoverage)
                    // This switch sits with the road-safety alerts but reads its own flag, not
                    // roadSafetySettings.
                    SettingsSwitch("Ask after a fuel stop", autoFuelStopPromptEnabled, onToggleAutoFuelStopPrompt)
                }
            }
            item(key = "routing") {
                SettingsSection("ROUTING") {
                    // The avoid flags are read from roadSafetySettings, while the briefing mode
                    // below comes from touringSettings.
                    SettingsSwitch("Avoid unsealed roads", roadSafetySettings.avoidUnsealedRoads, onToggleAvoidUnsealed)
                    SettingsSwitch("Avoid toll roads", roadSafetySettings.avoidTollRoads, onToggleAvoidTolls)
                    SettingsSwitch("Avoid ferries", roadSafetySettings.avoidFerries, onToggleAvoidFerries)
                    Text("Route briefing", style = MaterialTheme.typography.labelLarge, color = colors.textSecondary)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // There is one equal-width chip for each RouteBriefingMode entry; the one
                        // equal to the current mode is highlighted.
                        RouteBriefingMode.entries.forEach { mode ->
                            AntennaChipButton(mode.label, touringSettings.routeBriefingMode == mode, { onSelectRouteBriefingMode(mode) }, Modifier.weight(1f))
                        }
                    }
                }
            }
            item(key = "touring") {
                SettingsSection("TOURING") {
                    // Each camp-fee kind has its own flag in touringSettings.campFees, and each is
                    // flipped through its own callback.
                    SettingsSwitch("Free camps", touringSettings.campFees.allowFree, onToggleCampFeeFree)
                    SettingsSwitch("Donation camps", touringSettings.campFees.allowDonation, onToggleCampFeeDonation)
                    SettingsSwitch("Paid camps", touringSettings.campFees.allowPaid, onToggleCampFeePaid)
                    SettingsSwitch("Camps with unverified fees", touringSettings.campFees.includeUnverifiedFee, onToggleCampFeeUnverified)
                    SettingsSwitch("Suggest an overnight camp", touringSettings.overnightCampPromptEnabled, onToggleOvernightPrompt)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Stop driving by ${touringSettings.stopDrivingByLabel}", modifier = Modifier.weight(1f), color = colors.textPrimary)
                        // The screen sends only a signed step of STOP_DRIVING_STEP_MINUTES,
                        // negative for "−". Any limit on the resulting time is not applied here.
                        // Both chips pass false, so neither is ever highlighted.
                        AntennaChipButton("−", false, { onAdjustStopDrivingByMinutes(-TouringSettings.STOP_DRIVING_STEP_MINUTES) })
                        AntennaChipButton("+", false, { onAdjustStopDrivingByMinutes(TouringSettings.STOP_DRIVING_STEP_MINUTES) })
                    }
                    Text("Fuel in the tank: ${touringSettings.fuelLevelShortLabel}", color = colors.textPrimary)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The chip highlight uses exact Double equality, so only a stored 0.25,
                        // 0.5, 0.75 or 1.0 marks a chip. A stored 0.6, for example, highlights
                        // none.
                        listOf(0.25, 0.5, 0.75, 1.0).forEach { fraction ->
                            AntennaChipButton(
                                TouringSettings.formatFuelLevelLabel(fraction),
                                touringSettings.currentFuelFraction == fraction,
                                { onSelectFuelFraction(fraction) },
                                Modifier.weight(1f),
                            )
                        }
                    }
                }
            }
            item(key = "safety") {
                SettingsSection("SAFETY") {
                    // The Trip Guardian switch reads from guardianState.toggles and hands changes
                    // to onToggleTripGuardian.
                    SettingsSwitch("Trip Guardian", guardianState.toggles.tripGuardianEnabled, onToggleTripGuardian)
                    HitchSecondaryButton(text = "EMERGENCY MEDICAL & ICE CARD", onClick = onOpenIceCard)
                }
            }
            item(key = "community") {
                // The community card receives the manager itself, so its changes go there and not
                // through a callback from this screen.
                CommunitySettingsCard(communityState, communityManager, onOpenUhfCard, onOpenCampMate, onOpenBushTelegraph)
            }
            item(key = "offline_maps") {
                SettingsSection("OFFLINE MAPS") {
                    // Integer division by 1,048,576 (2^20) rounds down: 157,286,400 bytes shows as
                    // 150 MB, and anything under that divisor shows 0 MB.
                    Text(
                        "${offlineMapsSnapshot.storageSummary.completedRegionCount} map pack(s) · ${offlineMapsSnapshot.storageSummary.downloadedMapBytes / 1_048_576} MB",
                        color = colors.textPrimary,
                    )
                    HitchSecondaryButton(text = "MANAGE OFFLINE MAPS", onClick = onOpenOfflineMaps)
                }
            }
            item(key = "help") {
                SettingsSection("HELP & FEEDBACK") {
                    HitchSecondaryButton(text = "STEP-BY-STEP HELP", onClick = onOpenStepByStepHelp)
                    HitchSecondaryButton(text = "REPORT AN ISSUE", onClick = onOpenFreeDriveHelp)
                }
            }
            item(key = "updates") {
                SettingsSection("APP UPDATES") {
                    // Only whether availableUpdate is null is used, and it picks which button
                    // appears.
                    val available = updateState.availableUpdate
                    // A manual status message, when present, is shown above whichever button
                    // follows.
                    updateState.manualStatusMessage?.let { Text(it, color = colors.textSecondary) }
                    if (available != null) {
                        // "Update now" is disabled while a download runs. The check button's label
                        // changes to "CHECKING…" during a manual check, but it stays enabled, so
                        // every tap still reaches onCheckForUpdates.
                        HitchPrimaryButton(text = "UPDATE NOW", onClick = onUpdateNow, enabled = !updateState.isDownloading)
                    } else {
                        HitchSecondaryButton(text = if (updateState.isCheckingManual) "CHECKING…" else "CHECK FOR UPDATES", onClick = onCheckForUpdates)
                    }
                }
            }
        }
    }
}

@Composable
private fun SettingsSection(title: String, content: @Composable () -> Unit) {
    // The title is drawn in the sectionLabel colour, and the section's content follows it inside
    // the same HitchCard.
    HitchCard {
        Text(title, style = MaterialTheme.typography.labelLarge, color = HitchNavTheme.colors.sectionLabel)
        content()
    }
}

/**
 * The row holds no state: checked comes from the caller, and onChange receives the requested
 * value, so the switch stays put until the caller's state changes.
 */
@Composable
private fun SettingsSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the label fill the row, which pushes the switch to the right end.
        Text(label, modifier = Modifier.weight(1f), color = HitchNavTheme.colors.textPrimary)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
