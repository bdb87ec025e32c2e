package studio.calvaro.hitchnav.ui

import kotlinx.coroutines.flow.Flow
import studio.calvaro.hitchnav.core.community.CommunityManager
import studio.calvaro.hitchnav.core.data.AppDatabase
import studio.calvaro.hitchnav.core.data.DiscountRuleRepository
import studio.calvaro.hitchnav.core.data.FuelRepository
import studio.calvaro.hitchnav.core.data.GarageRepository
import studio.calvaro.hitchnav.core.data.HospitalRepository
import studio.calvaro.hitchnav.core.data.MapPoiRepository
import studio.calvaro.hitchnav.core.data.NearestSignalFinder
import studio.calvaro.hitchnav.core.data.OfflineMapDownloadManager
import studio.calvaro.hitchnav.core.data.TouringPreferences
import studio.calvaro.hitchnav.core.data.UserDatabase
import studio.calvaro.hitchnav.core.dialogue.MapVoiceCommand
import studio.calvaro.hitchnav.core.guardian.TripGuardianManager
import studio.calvaro.hitchnav.core.guardian.WeatherRiskCoordinator
import studio.calvaro.hitchnav.core.location.FreeDriveTripRepository
import studio.calvaro.hitchnav.core.location.LocationRepository
import studio.calvaro.hitchnav.core.sync.RigPairSyncClient
import studio.calvaro.hitchnav.core.voice.HitchIntentRouter
import studio.calvaro.hitchnav.core.voice.HitchSpeechQueue
import studio.calvaro.hitchnav.core.voice.HitchWakeWordManager
import studio.calvaro.hitchnav.tools.antenna.FtaTvRepository
import studio.calvaro.hitchnav.tools.camps.CampsStopsRepository
import studio.calvaro.hitchnav.tools.coverage.CoverageOverlayStore
import studio.calvaro.hitchnav.tools.fuel.FuelVoiceCommandCoordinator
import studio.calvaro.hitchnav.tools.garage.WalkaroundSessionController
import studio.calvaro.hitchnav.tools.map.MapVoiceCommandCoordinator
import studio.calvaro.hitchnav.tools.nav.NavigationCoordinator
import studio.calvaro.hitchnav.tools.tracer.TracerRepository
import studio.calvaro.hitchnav.tools.trip.TripPlannerRepository

/**
 * Shared dependencies handed to the home shell.
 */
class ShellDependencies(
    val appDatabase: AppDatabase,
    val userDatabase: UserDatabase,
    val rigPairSyncClient: RigPairSyncClient,
    val garageRepository: GarageRepository,
    val walkaroundController: WalkaroundSessionController,
    val speechQueue: HitchSpeechQueue,
    val fuelCoordinator: FuelVoiceCommandCoordinator,
    val discountRuleRepository: DiscountRuleRepository,
    val locationRepository: LocationRepository,
    val mapPoiRepository: MapPoiRepository,
    val offlineMapManager: OfflineMapDownloadManager,
    val mapCoordinator: MapVoiceCommandCoordinator,
    /** Map voice commands. Optional — null when the host doesn't wire it. */
    val mapVoiceCommands: Flow<MapVoiceCommand>? = null,
    val hospitalRepository: HospitalRepository,
    val nearestSignalFinder: NearestSignalFinder,
    val tripGuardianManager: TripGuardianManager,
    val communityManager: CommunityManager,
    val wakeWordManager: HitchWakeWordManager,
    val coverageOverlayStore: CoverageOverlayStore,
    val campsStopsRepository: CampsStopsRepository,
    val navigationCoordinator: NavigationCoordinator,
    val tripPlannerRepository: TripPlannerRepository,
    val tracerRepository: TracerRepository,
    val ftaTvRepository: FtaTvRepository,
    val freeDriveTripRepository: FreeDriveTripRepository,
    val intentRouter: HitchIntentRouter,
    /** Optional — null when the host doesn't wire it. */
    val weatherRiskCoordinator: WeatherRiskCoordinator? = null,
    /** Optional — null when the host doesn't wire it. */
    val touringPreferences: TouringPreferences? = null,
    /** Optional — null when the host doesn't wire it. */
    val fuelRepository: FuelRepository? = null,
)
