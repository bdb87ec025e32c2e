package studio.calvaro.hitchnav.tools.map

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import org.maplibre.android.maps.MapView
import studio.calvaro.hitchnav.core.data.AppDatabase
import studio.calvaro.hitchnav.core.data.DiscountRuleRepository
import studio.calvaro.hitchnav.core.data.FreshnessLevel
import studio.calvaro.hitchnav.core.data.FuelRepository
import studio.calvaro.hitchnav.core.data.GarageRepository
import studio.calvaro.hitchnav.core.data.MapPoiRepository
import studio.calvaro.hitchnav.core.data.MarkedSpotRecord
import studio.calvaro.hitchnav.core.data.OfflineMapDownloadManager
import studio.calvaro.hitchnav.core.data.TouringSettings
import studio.calvaro.hitchnav.core.guardian.ActiveSchoolZoneAlert
import studio.calvaro.hitchnav.core.guardian.ActiveSpeedLimitState
import studio.calvaro.hitchnav.core.guardian.ActiveStormWarning
import studio.calvaro.hitchnav.core.guardian.DuskWarningAlert
import studio.calvaro.hitchnav.core.guardian.PassiveClearanceAlert
import studio.calvaro.hitchnav.core.guardian.StateBorderCrossingAlert
import studio.calvaro.hitchnav.core.guardian.WeatherRiskCoordinator
import studio.calvaro.hitchnav.core.location.FreeDriveRecordingState
import studio.calvaro.hitchnav.core.location.LocationRepository
import studio.calvaro.hitchnav.core.voice.WakeWordUiState
import studio.calvaro.hitchnav.tools.camps.CampsStopsRepository
import studio.calvaro.hitchnav.tools.coverage.CoverageOverlayStore
import studio.calvaro.hitchnav.tools.nav.NavigationCoordinator
import studio.calvaro.hitchnav.tools.nav.SignalRestoreUiSnapshot
import studio.calvaro.hitchnav.tools.tracer.TracerRepository

/** Holds the map screen's [context], scopes, repositories and current UI state. */
private class MapScreenContextHolder(
    val context: Context,
    val density: Float,
    val scope: CoroutineScope,
    val offlineCheckScope: CoroutineScope,
    val mapView: MapView,
    val locationRepository: LocationRepository,
    val weatherRiskCoordinator: WeatherRiskCoordinator?,
    val garageRepository: GarageRepository,
    val mapPoiRepository: MapPoiRepository,
    val offlineMapManager: OfflineMapDownloadManager,
    val coordinator: MapVoiceCommandCoordinator,
    val appDatabase: AppDatabase?,
    val coverageOverlayStore: CoverageOverlayStore?,
    val navigationCoordinator: NavigationCoordinator?,
    val tracerRepository: TracerRepository?,
    val campsStopsRepository: CampsStopsRepository?,
    val fuelRepository: FuelRepository?,
    val discountRuleRepository: DiscountRuleRepository?,
    val isFreeDriveRecording: Boolean,
    val isFreeDriveActive: Boolean,
    val isNavView: Boolean,
    val isPureNavigation: Boolean,
    val isDuskMode: Boolean,
    val freeDriveState: FreeDriveRecordingState,
    val speedLimitState: ActiveSpeedLimitState,
    val passiveClearanceAlert: PassiveClearanceAlert?,
    val stormWarning: ActiveStormWarning?,
    val duskAlert: DuskWarningAlert?,
    val stateBorderAlert: StateBorderCrossingAlert?,
    val schoolZoneAlert: ActiveSchoolZoneAlert?,
    val isVoiceListening: Boolean,
    val wakeWordState: WakeWordUiState,
    val signalRestoreSnapshot: SignalRestoreUiSnapshot,
    val touringSettings: TouringSettings,
    val overallFreshnessLevel: FreshnessLevel,
    val savedVanSpot: MarkedSpotRecord?
)
