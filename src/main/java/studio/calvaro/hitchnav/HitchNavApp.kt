/*
 * Builds the app's shared services as lazy properties of the Application, so each one is created
 * on first access and then reused by every screen and service. Constructor lambdas connect the
 * services: fuel-stop detection feeds a StateFlow, monitors and trackers speak through the speech
 * queue, and recording-state changes switch the foreground recording service. onCreate starts the
 * battery monitor, the startup update check and the weather-risk coordinator on the main thread.
 * It then launches separate background coroutines for town loading, forwarding GPS to the tracer,
 * the database seed and sync chain, coverage loading, and the heartbeat with the ICE notification.
 * Nearly every background step is wrapped in runCatching, so one failure does not abort later
 * steps.
 */
package studio.calvaro.hitchnav

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import studio.calvaro.hitchnav.core.brain.HitchBrainDatabase
import studio.calvaro.hitchnav.core.brain.HitchBrainEngine
import studio.calvaro.hitchnav.core.community.CommunityManager
import studio.calvaro.hitchnav.core.data.AppDatabase
import studio.calvaro.hitchnav.core.data.AppDatabaseMetadataStore
import studio.calvaro.hitchnav.core.data.AppUpdater
import studio.calvaro.hitchnav.core.codriver.CoDriverAdvisor
import studio.calvaro.hitchnav.core.codriver.CoDriverContextEngine
import studio.calvaro.hitchnav.core.data.ClearanceRepository
import studio.calvaro.hitchnav.core.data.DeviceHeartbeatManager
import studio.calvaro.hitchnav.core.data.DiscountRuleRepository
import studio.calvaro.hitchnav.core.data.FleetResetManager
import studio.calvaro.hitchnav.core.data.FreshnessDataset
import studio.calvaro.hitchnav.core.data.FreshnessManager
import studio.calvaro.hitchnav.core.data.FuelPriceSyncClient
import studio.calvaro.hitchnav.core.data.FuelRepository
import studio.calvaro.hitchnav.core.data.FuelStationRecord
import studio.calvaro.hitchnav.core.data.FuelStationStopDetector
import studio.calvaro.hitchnav.core.data.GarageRepository
import studio.calvaro.hitchnav.core.data.HitchnavApiSyncClient
import studio.calvaro.hitchnav.core.data.HospitalRepository
import studio.calvaro.hitchnav.core.data.MapPoiRepository
import studio.calvaro.hitchnav.core.data.MasterPoiSyncClient
import studio.calvaro.hitchnav.core.data.NationwideWeatherRepository
import studio.calvaro.hitchnav.core.data.NearestSignalFinder
import studio.calvaro.hitchnav.core.data.OfflineMapDownloadManager
import studio.calvaro.hitchnav.core.data.TouringPoiDatabase
import studio.calvaro.hitchnav.core.data.UserDatabase
import studio.calvaro.hitchnav.core.guardian.BundledSpeedZoneSource
import studio.calvaro.hitchnav.core.guardian.DuskWarningMonitor
import studio.calvaro.hitchnav.core.guardian.GuardianLowBatteryMonitor
import studio.calvaro.hitchnav.core.guardian.MobileSignalMonitor
import studio.calvaro.hitchnav.core.guardian.PassiveHazardMonitor
import studio.calvaro.hitchnav.core.guardian.RoadSafetyPreferences
import studio.calvaro.hitchnav.core.guardian.SpeedLimitZoneMatcher
import studio.calvaro.hitchnav.core.guardian.StateBorderMonitor
import studio.calvaro.hitchnav.core.guardian.StormWarningMonitor
import studio.calvaro.hitchnav.core.guardian.TripGuardianAlarmScheduler
import studio.calvaro.hitchnav.core.guardian.TripGuardianManager
import studio.calvaro.hitchnav.core.guardian.WeatherRiskCoordinator
import studio.calvaro.hitchnav.core.location.FreeDriveRecordingService
import studio.calvaro.hitchnav.core.location.FreeDriveTripRepository
import studio.calvaro.hitchnav.core.location.LocationRepository
import studio.calvaro.hitchnav.core.voice.AuTownResolver
import studio.calvaro.hitchnav.core.voice.HitchIntentRouter
import studio.calvaro.hitchnav.core.voice.HitchSpeechQueue
import studio.calvaro.hitchnav.core.voice.HitchWakeWordManager
import studio.calvaro.hitchnav.core.voice.SpeechPriority
import studio.calvaro.hitchnav.tools.antenna.FtaTvRepository
import studio.calvaro.hitchnav.tools.camps.CampsStopsRepository
import studio.calvaro.hitchnav.tools.coverage.CoverageOverlayStore
import studio.calvaro.hitchnav.tools.coverage.MobileCoverageEngine
import studio.calvaro.hitchnav.tools.garage.WalkaroundSessionController
import studio.calvaro.hitchnav.tools.nav.NavRouteEngine
import studio.calvaro.hitchnav.tools.nav.NavigationCoordinator
import studio.calvaro.hitchnav.tools.tracer.TracerRepository
import studio.calvaro.hitchnav.tools.trip.TripPlannerRepository

/**
 * Application singleton holding the process-wide databases, repositories,
 * monitors and voice components, and starting background initialisation
 * on launch.
 *
 * Also starts [GuardianLowBatteryMonitor] so battery readings reach the
 * trip guardian.
 */
class HitchNavApp : Application() {

    /**
     * The SupervisorJob stops a failing child coroutine from cancelling its siblings. Nothing ever
     * cancels this scope, so its collectors run for the life of the process on
     * Dispatchers.Default.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Process-wide app database. */
    val appDatabase: AppDatabase by lazy { AppDatabase.getInstance(this) }

    /** Process-wide user database. */
    val userDatabase: UserDatabase by lazy { UserDatabase.getInstance(this) }

    /** Process-wide GPS telemetry source. */
    val locationRepository: LocationRepository by lazy { LocationRepository(this) }

    /** Free Drive trip persistence. */
    val freeDriveTripRepository: FreeDriveTripRepository by lazy {
        // Reading this property also creates userDatabase if it does not exist yet, because the
        // repository is built on it.
        FreeDriveTripRepository(this, userDatabase)
    }

    /** Process-wide Garage data source. */
    val garageRepository: GarageRepository by lazy { GarageRepository(this) }

    val walkaroundController: WalkaroundSessionController by lazy { WalkaroundSessionController() }

    val mapPoiRepository: MapPoiRepository by lazy { MapPoiRepository(appDatabase) }

    val offlineMapManager: OfflineMapDownloadManager by lazy {
        OfflineMapDownloadManager(this, appDatabase)
    }

    /** Fuel-station lookups. */
    val fuelRepository: FuelRepository by lazy { FuelRepository(appDatabase) }

    /** Latest station reported by [fuelStationStopDetector]. */
    val detectedFuelStop = MutableStateFlow<FuelStationRecord?>(null)

    /**
     * The detector receives a bounding-box query instead of the repository itself. It reports a
     * station by writing detectedFuelStop, and because StateFlow ignores a write equal to its
     * current value, reporting the same station twice in a row emits only once.
     */
    val fuelStationStopDetector: FuelStationStopDetector by lazy {
        FuelStationStopDetector(
            stationsInBoxProvider = { minLat, maxLat, minLon, maxLon ->
                fuelRepository.queryStationsInBox(minLat, maxLat, minLon, maxLon)
            },
            onStationStopDetected = { station -> detectedFuelStop.value = station },
        )
    }

    val discountRuleRepository: DiscountRuleRepository by lazy {
        DiscountRuleRepository(userDatabase)
    }

    val fuelPriceSyncClient: FuelPriceSyncClient by lazy { FuelPriceSyncClient() }

    val hospitalRepository: HospitalRepository by lazy { HospitalRepository(this) }

    val nearestSignalFinder: NearestSignalFinder by lazy { NearestSignalFinder(this) }

    val tripGuardianManager: TripGuardianManager by lazy { TripGuardianManager(this) }

    val roadSafetyPreferences: RoadSafetyPreferences by lazy { RoadSafetyPreferences(this) }

    val speedZoneSource: BundledSpeedZoneSource by lazy { BundledSpeedZoneSource(this) }

    val speedLimitMatcher: SpeedLimitZoneMatcher by lazy { SpeedLimitZoneMatcher() }

    val passiveHazardMonitor: PassiveHazardMonitor by lazy { PassiveHazardMonitor() }

    val stormWarningMonitor: StormWarningMonitor by lazy { StormWarningMonitor() }

    val weatherRepository: NationwideWeatherRepository by lazy {
        NationwideWeatherRepository(this)
    }

    /**
     * The speech queue is passed as a supplier, so the coordinator gets the queue only when it
     * needs it. The storm flag is read from the current settings value on every call, so a change
     * in road-safety settings applies without rebuilding the coordinator.
     */
    val weatherRiskCoordinator: WeatherRiskCoordinator by lazy {
        WeatherRiskCoordinator(
            context = this,
            weatherRepository = weatherRepository,
            appDatabase = appDatabase,
            speechQueueProvider = { speechQueue },
            stormVoiceEnabledProvider = { roadSafetyPreferences.settings.value.stormWarningsEnabled },
        )
    }

    val duskWarningMonitor: DuskWarningMonitor by lazy { DuskWarningMonitor() }

    val stateBorderMonitor: StateBorderMonitor by lazy { StateBorderMonitor() }

    /** Speaks mobile signal events as advisories. */
    val mobileSignalMonitor: MobileSignalMonitor by lazy {
        // Signal-drop events go to the speech queue at ADVISORY priority. The queue is touched
        // only when the first event arrives, not when the monitor is built.
        MobileSignalMonitor(
            context = this,
            scope = appScope,
            onEvent = { event ->
                speechQueue.enqueue(event.spokenMessage, SpeechPriority.ADVISORY)
            },
        )
    }

    val communityManager: CommunityManager by lazy { CommunityManager(this) }

    val coverageOverlayStore: CoverageOverlayStore by lazy { CoverageOverlayStore(this) }

    val campsStopsRepository: CampsStopsRepository by lazy {
        CampsStopsRepository(appDatabase)
    }

    val navRouteEngine: NavRouteEngine by lazy { NavRouteEngine() }

    /** The co-driver's advisor, shared with its engine so that a detour it offers can be confirmed. */
    val coDriverAdvisor: CoDriverAdvisor by lazy { CoDriverAdvisor() }

    val coDriverEngine: CoDriverContextEngine by lazy { CoDriverContextEngine(coDriverAdvisor) }

    val tripPlannerRepository: TripPlannerRepository by lazy {
        TripPlannerRepository(userDatabase)
    }

    /**
     * Unlike the coordinators that take suppliers, this builder reads speechQueue directly.
     * Creating the tracer therefore also creates the speech queue, the user database and the Free
     * Drive repository. Trail-recording changes start or stop the tracer's foreground state in
     * FreeDriveRecordingService.
     */
    val tracerRepository: TracerRepository by lazy {
        TracerRepository(
            userDatabase = userDatabase,
            freeDriveTripRepository = freeDriveTripRepository,
            speechQueue = speechQueue,
            onSyncForegroundService = { recording ->
                FreeDriveRecordingService.syncTracerForeground(this, recording)
            },
        )
    }

    val ftaTvRepository: FtaTvRepository by lazy { FtaTvRepository(this) }

    val appUpdater: AppUpdater by lazy { AppUpdater(this) }

    val fleetResetManager: FleetResetManager by lazy {
        FleetResetManager(userDatabase, this)
    }

    /**
     * Creating the coordinator also creates the route engine, speech queue, Free Drive repository
     * and user database. The recording callback passes the destination name and summary on to the
     * foreground service, so its foreground state follows live navigation.
     */
    val navigationCoordinator: NavigationCoordinator by lazy {
        NavigationCoordinator(
            engine = navRouteEngine,
            speechQueue = speechQueue,
            freeDriveTripRepository = freeDriveTripRepository,
            // Stores the active navigation session.
            activeNavSessionStore = userDatabase,
            onLiveNavRecordingChange = { recording, destName, summary ->
                FreeDriveRecordingService.syncNavigationForeground(
                    this,
                    recording,
                    destName,
                    summary,
                )
            },
        )
    }

    /**
     * This monitor is private and is only started from onCreate. Building it does not create
     * tripGuardianManager, which is reached only when a low-battery reading calls the lambda.
     */
    private val lowBatteryMonitor: GuardianLowBatteryMonitor by lazy {
        GuardianLowBatteryMonitor(
            onBatteryLow = { percent, charging ->
                tripGuardianManager.onBatteryReading(percent, charging)
            },
        )
    }

    /**
     * This is declared after the properties that use it. That works because it is lazy: earlier
     * builders only read it when they run, after construction.
     */
    val speechQueue: HitchSpeechQueue by lazy {
        HitchSpeechQueue(this)
    }

    val wakeWordManager: HitchWakeWordManager by lazy {
        HitchWakeWordManager(this, speechQueue)
    }

    val brainDatabase: HitchBrainDatabase by lazy {
        HitchBrainDatabase.getInstance(this)
    }

    val brainEngine: HitchBrainEngine by lazy {
        HitchBrainEngine(
            dataSource = brainDatabase,
            adaptationStore = userDatabase,
        )
    }

    val intentRouter: HitchIntentRouter by lazy {
        // The town list is given as a function, not a snapshot. Each call reads whatever
        // AuTownResolver holds at that moment, including towns loaded later by the background job
        // in onCreate.
        HitchIntentRouter(
            { AuTownResolver.cachedOrEmpty },
            brainEngine,
        )
    }

    override fun onCreate() {
        super.onCreate()
        // The battery monitor starts before any background work is launched, so guardian battery
        // readings can arrive from app start.
        lowBatteryMonitor.start(this)
        appUpdater.checkOnStartupOnce()
        appScope.launch {
            // Towns load off the main thread. Any failure is swallowed, so the resolver keeps
            // whatever it had cached.
            runCatching { AuTownResolver.loadDefault(this@HitchNavApp) }
        }
        appScope.launch {
            // Guidance, Trip Guardian and the community's Camp Mate and UHF beacon follow each new
            // fix, with the screen on or off.
            locationRepository.telemetry.mapNotNull { it.lastFix }.distinctUntilChanged().collect { fix ->
                navigationCoordinator.onLocationUpdate(fix)
                tripGuardianManager.onLocationTick(fix.latitude, fix.longitude)
                communityManager.onLocationTick(fix.latitude, fix.longitude)
            }
        }
        appScope.launch {
            // This collector runs for the whole process. An emission without lastFix is skipped,
            // and the tracer state is read again on every fix. A fix reaches onGpsTick only while
            // a trail is recording or backtracking is active.
            locationRepository.telemetry.collect { telemetry ->
                val fix = telemetry.lastFix ?: return@collect
                val tracerState = tracerRepository.state.value
                if (tracerState.isRecordingTrail || tracerState.isBacktracking) {
                    tracerRepository.onGpsTick(fix)
                }
            }
        }
        appScope.launch {
            // These steps run one after another in a single coroutine. A failed brain-database
            // init is swallowed, so the rest of the chain still runs.
            runCatching { brainDatabase.ensureInitialized() }
            // The sink is set before seedIfNeeded on this same coroutine. Each spot passed to it
            // is written one at a time with the blocking insert, on this Default-dispatcher
            // thread.
            AppDatabase.setLegacyMarkedSpotsSink { spots ->
                spots.forEach { spot ->
                    userDatabase.insertLegacyMarkedSpotBlocking(
                        id = spot.id,
                        timestampMs = spot.createdAt,
                        label = spot.label,
                        lat = spot.lat,
                        lon = spot.lon,
                    )
                }
            }
            // Seeding, hazard merging, override sync and the master-patch block run strictly in
            // that order. Each has its own runCatching, so a failure in one does not skip the
            // next.
            runCatching { appDatabase.seedIfNeeded() }
            runCatching {
                ClearanceRepository.loadMergedHazards(this@HitchNavApp, appDatabase)
            }
            runCatching { HitchnavApiSyncClient.syncPoiOverrides(appDatabase) }
            // Flushing error reports and syncing patches share one runCatching, so an exception
            // from the flush also skips the patch sync and the freshness update.
            runCatching {
                val touringDb = TouringPoiDatabase.getInstance(this@HitchNavApp)
                val metaStore = AppDatabaseMetadataStore(appDatabase)
                MasterPoiSyncClient.flushPendingErrorReports(appDatabase)
                val sync = MasterPoiSyncClient.syncMasterPatches(
                    appDatabase,
                    touringDb,
                    metaStore,
                )
                // The community-pins freshness time is recorded only when the patch sync reports
                // ok. A sync that returns without ok leaves the previous timestamp in place.
                if (sync.ok) {
                    FreshnessManager.recordDatasetUpdated(
                        metaStore,
                        FreshnessDataset.COMMUNITY_PINS,
                    )
                }
            }
        }
        appScope.launch {
            // Coverage data loads in its own coroutine, in parallel with the database chain, so a
            // slow load does not hold up the seed and sync steps.
            runCatching { MobileCoverageEngine.ensureLoaded(this@HitchNavApp) }
        }
        // This runs on the main thread after the launches above. It creates the coordinator
        // together with its weather repository and app database.
        weatherRiskCoordinator.start()
        appScope.launch {
            // The heartbeat and the ICE step are in separate runCatching blocks, so a failed
            // heartbeat does not skip the lock-screen sync.
            runCatching { DeviceHeartbeatManager.sendHeartbeatIfDue(this@HitchNavApp) }
            runCatching {
                // The guardian state is read once, at startup. The lock-screen notification is
                // synced only when the profile asks to show it; otherwise nothing is done here.
                val iceProfile = tripGuardianManager.state.value.iceProfile
                if (iceProfile.showOnLockScreen) {
                    TripGuardianAlarmScheduler.syncIceLockScreenNotification(
                        context = this@HitchNavApp,
                        iceProfile = iceProfile,
                    )
                }
            }
        }
    }
}
