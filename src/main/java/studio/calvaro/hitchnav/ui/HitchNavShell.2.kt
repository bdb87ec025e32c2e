/*
 * Resolves the layout metrics from the box's constraints, hands them to the caller's main content,
 * and then draws every overlay sheet and dialog whose open flag is set. Each overlay is gated by a
 * MutableState<Boolean> that the caller owns. The overlay's callbacks close it by writing false,
 * and some of them also raise another flag, write currentRouteId or call a navigation lambda. The
 * overlays are composed after the content, so within the box they sit above it. The
 * install-permission dialog is the exception: it follows appUpdateState rather than a local flag.
 */
package studio.calvaro.hitchnav.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import studio.calvaro.hitchnav.core.community.CommunityManager
import studio.calvaro.hitchnav.core.community.CommunitySettingsState
import studio.calvaro.hitchnav.core.data.AppUpdateUiState
import studio.calvaro.hitchnav.core.data.AppUpdater
import studio.calvaro.hitchnav.core.data.BetaReportQueueRepository
import studio.calvaro.hitchnav.core.data.DiscountRuleRepository
import studio.calvaro.hitchnav.core.data.FuelCalibrationEngine
import studio.calvaro.hitchnav.core.data.FuelPriceFormatter
import studio.calvaro.hitchnav.core.data.FuelStationRecord
import studio.calvaro.hitchnav.core.data.FuelType
import studio.calvaro.hitchnav.core.data.GarageRepository
import studio.calvaro.hitchnav.core.data.GarageState
import studio.calvaro.hitchnav.core.dialogue.CockpitCommandDispatcher
import studio.calvaro.hitchnav.core.guardian.GuardianMode
import studio.calvaro.hitchnav.core.guardian.GuardianState
import studio.calvaro.hitchnav.core.guardian.SafeZonePoint
import studio.calvaro.hitchnav.core.guardian.TripGuardianManager
import studio.calvaro.hitchnav.core.location.GpsFrame
import studio.calvaro.hitchnav.tools.community.BushTelegraphEnableDialog
import studio.calvaro.hitchnav.tools.community.CampMateSheet
import studio.calvaro.hitchnav.tools.community.GoodSamaritanPledgeDialog
import studio.calvaro.hitchnav.tools.community.UhfQuickEnableDialog
import studio.calvaro.hitchnav.tools.community.UhfRadioSheet
import studio.calvaro.hitchnav.tools.fuel.SmartBowserPromptDialog
import studio.calvaro.hitchnav.tools.garage.RigQuickSwitcherDialog
import studio.calvaro.hitchnav.tools.guardian.TripGuardianSheet
import studio.calvaro.hitchnav.ui.components.BetaIssueReportSheet
import studio.calvaro.hitchnav.ui.theme.HitchLayoutMetrics
import studio.calvaro.hitchnav.ui.theme.LocalHitchLayoutMetrics
import studio.calvaro.hitchnav.ui.theme.resolveHitchLayoutMetrics

/**
 * Cockpit layer of [HitchNavShell]: provides the layout metrics to the main content and
 * shows the overlay sheets and dialogs whose open flags are set.
 */
@Composable
internal fun BoxWithConstraintsScope.HitchNavShellCockpitLayer(
    destination: CockpitDestination,
    garageRepository: GarageRepository,
    garageState: State<GarageState>,
    currentRouteId: MutableState<String>,
    tripGuardianManager: TripGuardianManager,
    guardianState: State<GuardianState>,
    dispatcher: CockpitCommandDispatcher,
    lastFix: GpsFrame?,
    communityManager: CommunityManager,
    communitySettings: State<CommunitySettingsState>,
    discountRuleRepository: DiscountRuleRepository,
    betaReportQueue: BetaReportQueueRepository,
    telemetryState: CockpitTelemetryState,
    appUpdateState: AppUpdateUiState,
    appUpdater: AppUpdater?,
    rigSwitcherOpen: MutableState<Boolean>,
    guardianSheetOpen: MutableState<Boolean>,
    bowserPromptOpen: MutableState<Boolean>,
    bowserPromptStation: MutableState<FuelStationRecord?>,
    betaReportOpen: MutableState<Boolean>,
    uhfSheetOpen: MutableState<Boolean>,
    campMateSheetOpen: MutableState<Boolean>,
    pledgeOpen: MutableState<Boolean>,
    uhfEnableOpen: MutableState<Boolean>,
    bushTelegraphEnableOpen: MutableState<Boolean>,
    stepByStepHelpOpen: MutableState<Boolean>,
    pushAndNavigate: (String) -> Unit,
    navigateToDestination: (CockpitDestination) -> Unit,
    onGuardianEnabledChange: (Boolean) -> Unit,
    onGuardianModeSelected: (GuardianMode, String) -> Unit,
    onGuardianCheckIn: () -> Unit,
    searchHomeBase: suspend (String, GpsFrame?) -> List<SafeZonePoint>,
    resolveHomeBase: suspend (SafeZonePoint) -> String?,
    locateHomeBase: suspend () -> SafeZonePoint?,
    onGuardianEmergencyCall: () -> Unit,
    onBowserPriceLogged: (String, Double, Double, Double, Boolean, String, String) -> Unit,
    onBetaReportSubmitted: (Boolean) -> Unit,
    onBetaReportDismiss: () -> Unit,
    onPledgeAccepted: () -> Unit,
    content: @Composable (HitchLayoutMetrics, Boolean, Boolean) -> Unit,
) {
    // maxWidth and maxHeight come from the BoxWithConstraints scope, so the metrics are recomputed
    // whenever the available space changes.
    val metrics = resolveHitchLayoutMetrics(maxWidth, maxHeight)
    val useSideRail = metrics.useSideRail
    // This is true only for a compact landscape layout on NAVIGATOR or MAP. A compact landscape
    // layout on GARAGE, for example, yields false.
    val compactMapLandscape =
        metrics.isCompactLandscape &&
            (destination == CockpitDestination.NAVIGATOR || destination == CockpitDestination.MAP)

    // Only the content sees the provided metrics local. The overlays below sit outside this
    // provider and read whatever value LocalHitchLayoutMetrics has further up.
    CompositionLocalProvider(LocalHitchLayoutMetrics provides metrics) {
        content(metrics, useSideRail, compactMapLandscape)
    }

    // The vehicle and rig-mode lambdas write straight to the garage repository. The garage lambda
    // sets currentRouteId directly instead of going through pushAndNavigate.
    if (rigSwitcherOpen.value) {
        RigQuickSwitcherDialog(
            garageState.value,
            { garageRepository.setActiveVehicle(it) },
            { garageRepository.setRigMode(it) },
            { currentRouteId.value = CockpitDestination.GARAGE.routeId },
            { rigSwitcherOpen.value = false },
        )
    }

    // Every hand-off lambda clears guardianSheetOpen before it opens another overlay or
    // destination, so the guardian sheet is never shown together with its target.
    if (guardianSheetOpen.value) {
        TripGuardianSheet(
            guardianState.value,
            lastFix,
            onGuardianEnabledChange,
            { tripGuardianManager.setSafeZoneAutoSnoozeEnabled(it) },
            onGuardianModeSelected,
            { lastFix?.let { tripGuardianManager.snoozeHereUntilILeave(it.latitude, it.longitude) } },
            { tripGuardianManager.updateExpectedReturnNote(it) },
            { it?.let(tripGuardianManager::updateHomeBase) },
            tripGuardianManager::requestContactVerification,
            tripGuardianManager::confirmContactCode,
            tripGuardianManager::sendTestAlert,
            {
                guardianSheetOpen.value = false
                // The sheet is closed first, then the emergency medical route is pushed.
                pushAndNavigate(CockpitDestination.EMERGENCY_MEDICAL.routeId)
            },
            onGuardianEmergencyCall,
            {
                guardianSheetOpen.value = false
                // This swaps one flag for another to hand off to the camp mate sheet.
                campMateSheetOpen.value = true
            },
            {
                guardianSheetOpen.value = false
                uhfSheetOpen.value = true
            },
            {
                guardianSheetOpen.value = false
                // Bush telegraph is reached through navigateToDestination, unlike the UHF and camp
                // mate hand-offs, which only toggle local sheet flags.
                navigateToDestination(CockpitDestination.BUSH_TELEGRAPH)
            },
            communitySettings.value.hasUhfRadio,
            communitySettings.value.bushTelegraphEnabled,
            { guardianSheetOpen.value = false },
        )
    }

    if (bowserPromptOpen.value) {
        // The fuel type falls back to DIESEL when there is no active vehicle or it has no rig
        // profile.
        val activeFuelType =
            garageState.value.activeVehicle?.rigProfile?.activeFuelType ?: FuelType.DIESEL
        val promptStation = bowserPromptStation.value
        // The rules flow is collected only while this branch is composed, that is, while the
        // prompt is open.
        val discountRules by discountRuleRepository.rules.collectAsState()
        // A one-station list is ranked with the station's own coordinates as the reference point,
        // just to get its raw and net prices. The result is cached until the station id, fuel type
        // or rules change, and it is null when there is no station.
        val rankedStation =
            remember(promptStation?.id, activeFuelType, discountRules) {
                promptStation?.let {
                    FuelPriceFormatter.rankStations(
                        listOf(it),
                        emptyList(),
                        activeFuelType,
                        discountRules,
                        it.latitude,
                        it.longitude,
                    ).firstOrNull()
                }
            }
        // This is null when there is no station or the ranking returned nothing. For example, raw
        // 189.9 with net 184.9 gives a saving of 5.0, while a net of 192.0 would give 0.0.
        val rawPriceCents = rankedStation?.rawPriceCents
        // Discount saving per litre, never below zero
        val savingsCents =
            if (rawPriceCents != null && rankedStation?.netPriceCents != null) {
                (rawPriceCents - rankedStation.netPriceCents!!).coerceAtLeast(0.0)
            } else {
                // A missing raw or net price means no saving is shown.
                0.0
            }
        // A missing station becomes an empty name, and the following boolean tells the dialog
        // whether a station is present at all.
        SmartBowserPromptDialog(
            activeFuelType.shortLabel,
            promptStation?.name ?: "",
            rawPriceCents,
            savingsCents,
            promptStation != null,
            {
                // The station is cleared along with the flag, so the next open starts without a
                // station unless the caller sets one again.
                bowserPromptOpen.value = false
                bowserPromptStation.value = null
            },
            onBowserPriceLogged,
        )
    }

    if (betaReportOpen.value) {
        val rigProfile = garageState.value.activeVehicle?.rigProfile
        // The checks run in order, so a towing profile is labelled "Towing (preset)" even if it
        // also has a solo flag set. Toad solo likewise takes priority over unhitched solo.
        val rigSummary =
            when {
                rigProfile == null -> "No Rig"
                FuelCalibrationEngine.isActivelyTowing(rigProfile) ->
                    "Towing (" + rigProfile.preset.shortLabel + ")"
                rigProfile.isDrivingToadSolo -> "Toad Solo"
                rigProfile.isUnhitchedSolo -> "Unhitched Solo"
                else -> rigProfile.preset.shortLabel
            }
        // The report captures the current route id, the rig summary, the last fix coordinates
        // (both null without a fix) and the online state at the moment the sheet opens.
        BetaIssueReportSheet(
            betaReportQueue,
            destination.routeId,
            rigSummary,
            lastFix?.latitude,
            lastFix?.longitude,
            telemetryState.isOnline,
            onBetaReportSubmitted,
            onBetaReportDismiss,
        )
    }

    // The sheet receives the community manager itself, so its changes go straight to the manager
    // rather than through callbacks here.
    if (uhfSheetOpen.value) {
        UhfRadioSheet(
            communitySettings.value,
            lastFix,
            communityManager,
            { uhfSheetOpen.value = false },
        )
    }

    // The rig summary is formatted through the dispatcher's guardian adapter from the active
    // vehicle, which may be null.
    if (campMateSheetOpen.value) {
        CampMateSheet(
            communitySettings.value,
            lastFix,
            dispatcher.guardianAdapter.formatActiveRigSummary(garageState.value.activeVehicle),
            communityManager,
            { campMateSheetOpen.value = false },
        )
    }

    if (pledgeOpen.value) {
        // The flag is cleared only by the second lambda; acceptance is forwarded to
        // onPledgeAccepted unchanged.
        GoodSamaritanPledgeDialog(
            onPledgeAccepted,
            { pledgeOpen.value = false },
        )
    }

    if (uhfEnableOpen.value) {
        // Confirming turns the radio on, stores the channel and enables camp yarn, then hands off
        // to the UHF sheet.
        UhfQuickEnableDialog(
            communitySettings.value,
            { handle, channel ->
                communityManager.setHasUhfRadio(true)
                // A blank handle, such as "   ", leaves the stored handle untouched instead of
                // overwriting it.
                if (!handle.isBlank()) {
                    communityManager.setUhfHandle(handle)
                }
                communityManager.setCampYarnChannel(channel)
                communityManager.setUhfCampYarnEnabled(true)
                // The enable dialog is closed and the UHF sheet opened in the same callback, so
                // the user lands straight in the radio sheet.
                uhfEnableOpen.value = false
                uhfSheetOpen.value = true
            },
            { uhfEnableOpen.value = false },
        )
    }

    if (bushTelegraphEnableOpen.value) {
        BushTelegraphEnableDialog(
            {
                // The feature is enabled before the route changes, so the bush telegraph
                // destination is reached only after it has been turned on.
                communityManager.setBushTelegraphEnabled(true)
                bushTelegraphEnableOpen.value = false
                // The route is set by writing currentRouteId directly, not through
                // navigateToDestination as the guardian sheet does.
                currentRouteId.value = CockpitDestination.BUSH_TELEGRAPH.routeId
            },
            { bushTelegraphEnableOpen.value = false },
        )
    }

    if (stepByStepHelpOpen.value) {
        // Help is shown as an overlay and closes itself by clearing its own flag.
        StepByStepHelpScreen({ stepByStepHelpOpen.value = false })
    }

    // Both buttons and the dismiss request go through appUpdater with a safe call. When the
    // updater is null, they do nothing, and the dialog stays up for as long as the state keeps the
    // flag true.
    if (appUpdateState.needsInstallPermissionDialog) {
        AlertDialog(
            onDismissRequest = { appUpdater?.dismissInstallPermissionDialog() },
            confirmButton = {
                TextButton(onClick = { appUpdater?.openUnknownSourcesSettings() }) {
                    Text("Open Settings")
                }
            },
            dismissButton = {
                TextButton(onClick = { appUpdater?.dismissInstallPermissionDialog() }) {
                    Text("Not Now")
                }
            },
            title = { Text("Allow Update Install") },
            text = { Text("Allow installs from this app to finish the update.") },
        )
    }
}
