package studio.calvaro.hitchnav.ui

import android.content.Context
import androidx.compose.runtime.Stable
import studio.calvaro.hitchnav.core.data.RouteBriefingMode
import studio.calvaro.hitchnav.tools.nav.PendingSignalJob
import studio.calvaro.hitchnav.ui.theme.HitchThemeMode

/**
 * Bundle of the shell's UI callbacks, held as a single @Stable value.
 */
@Stable
internal class ShellCallbacks(
    // ── Map / rig setup ──
    val onStopFreeDriveFromMap: () -> Unit = {},
    val onStartRigSetup: () -> Unit,
    val onDismissRigPrompt: () -> Unit,
    val onClearGarageWizardFlag: () -> Unit,
    // ── Settings toggles ──
    val onToggleAutoFuelStopPrompt: (Boolean) -> Unit,
    val onToggleOverspeedChime: (Boolean) -> Unit,
    val onTogglePassiveClearance: (Boolean) -> Unit,
    val onToggleStormWarnings: (Boolean) -> Unit,
    val onToggleDuskWarning: (Boolean) -> Unit,
    val onToggleMobileSignalAlerts: (Boolean) -> Unit,
    val onToggleShareAnonymousCoverage: (Boolean) -> Unit,
    val onToggleAvoidUnsealed: (Boolean) -> Unit,
    val onToggleAvoidTolls: (Boolean) -> Unit,
    val onToggleAvoidFerries: (Boolean) -> Unit,
    // Camp fee filter toggles.
    val onToggleCampFeeFree: (Boolean) -> Unit = { },
    val onToggleCampFeeDonation: (Boolean) -> Unit = { },
    val onToggleCampFeePaid: (Boolean) -> Unit = { },
    val onToggleCampFeeUnverified: (Boolean) -> Unit = { },
    val onToggleOvernightPrompt: (Boolean) -> Unit = { },
    val onAdjustStopDrivingByMinutes: (Int) -> Unit = { },
    val onSelectFuelFraction: (Double) -> Unit = { },
    // Fuel calibration from a fill-up.
    val onRecordFillUpCalibration: (Double, Boolean) -> Unit = { _, _ -> },
    val onOpenSmartBowserPrompt: () -> Unit = {},
    // Opens the beta issue report sheet.
    val onOpenBetaIssueReport: () -> Unit = {},
    val onSelectRouteBriefingMode: (RouteBriefingMode) -> Unit = { },
    val onDismissClearanceAlert: () -> Unit,
    val onDismissStormWarning: () -> Unit,
    val onDismissDuskAlert: () -> Unit,
    val onDismissStateBorder: () -> Unit,
    val onDismissSchoolZone: () -> Unit = {},
    // UHF pill / assistant quick actions
    val onOpenAntennaForSpot: (title: String, lat: Double, lng: Double) -> Unit,
    val onRefreshAllDatasets: suspend (lat: Double, lng: Double) -> String,
    // Dashboard quick-action row
    val onToggleFreeDriveTrip: () -> Unit,
    val onRequestNotifications: () -> Unit,
    val onChangeThemeMode: (HitchThemeMode) -> Unit,
    val onOpenRigSwitcher: () -> Unit,
    val onOpenGuardianSheet: () -> Unit,
    val onOpenUhfCard: () -> Unit,
    val onOpenCampMate: () -> Unit,
    val onTapWakeWordPill: () -> Unit,
    val onOpenIceCard: () -> Unit,
    // Dials an emergency number from the medical screen, with the fix for the call log.
    val onDialEmergency: (Context, String, Double?, Double?) -> Unit,
    val onNavigate: (CockpitDestination) -> Unit,
    val onBack: () -> Unit,
    val onRequestLocation: () -> Unit,
    // ── Update banner ──
    val onUpdateNow: () -> Unit = {},
    val onDismissUpdateBanner: () -> Unit = {},
    val onCheckForUpdates: () -> Unit = {},
    // Launches the step-by-step walkthrough modal.
    val onOpenStepByStepHelp: () -> Unit = {},
    // ── Microphone ──
    // Optional; null when the host doesn't wire them.
    val onPushToTalk: (() -> Unit)? = null,
    val onMicStatusTap: (() -> Unit)? = null,
    // ── PendingSignalJob arming ──
    val onArmPendingSignalJob: (PendingSignalJob) -> Unit = {},
    val onClearPendingSignalJob: () -> Unit = {},
)
