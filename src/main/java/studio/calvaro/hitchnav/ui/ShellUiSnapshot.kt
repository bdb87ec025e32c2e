package studio.calvaro.hitchnav.ui

import studio.calvaro.hitchnav.core.community.CommunitySettingsState
import studio.calvaro.hitchnav.core.data.AppUpdateUiState
import studio.calvaro.hitchnav.core.data.GarageState
import studio.calvaro.hitchnav.core.data.TouringSettings
import studio.calvaro.hitchnav.core.guardian.GuardianState
import studio.calvaro.hitchnav.core.guardian.RoadSafetySettings
import studio.calvaro.hitchnav.core.location.FreeDriveRecordingState
import studio.calvaro.hitchnav.core.voice.WakeWordUiState
import studio.calvaro.hitchnav.tools.antenna.AntennaTab
import studio.calvaro.hitchnav.tools.nav.SignalRestoreUiSnapshot
import studio.calvaro.hitchnav.ui.theme.HitchThemeMode

/** Combined UI state snapshot for the app shell. */
internal data class ShellUiSnapshot(
    val destination: CockpitDestination,
    val telemetry: CockpitTelemetryState,
    val garageState: GarageState,
    val guardianState: GuardianState,
    val communityState: CommunitySettingsState,
    val wakeWordState: WakeWordUiState,
    val freeDriveState: FreeDriveRecordingState,
    val isFreeDriveMapView: Boolean = false,
    val showFirstRunRigPrompt: Boolean = false,
    val garageStartInAddWizard: Boolean = false,
    val autoFuelStopPromptEnabled: Boolean = true,
    val roadSafetySettings: RoadSafetySettings = RoadSafetySettings(),
    val touringSettings: TouringSettings = TouringSettings(),
    val themeMode: HitchThemeMode = HitchThemeMode.AUTO,
    val antennaInitialTab: AntennaTab = AntennaTab.FTA_TV,
    val antennaTargetName: String? = null,
    val antennaTargetLat: Double? = null,
    val antennaTargetLon: Double? = null,
    val updateState: AppUpdateUiState = AppUpdateUiState(),
    val isVoiceListening: Boolean = false,
    val signalRestoreSnapshot: SignalRestoreUiSnapshot = SignalRestoreUiSnapshot(),
)
