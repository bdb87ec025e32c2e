/*
 * The launcher activity: the cockpit shell under HitchNavTheme with the stored theme. An intent's
 * "destination" extra (a route id) opens that screen, and a quick action (QuickActionRoute) is
 * handed to the shell. It builds the voice console over the command dispatcher and its adapters,
 * which the wake word and the shell's mic controls start.
 */
package studio.calvaro.hitchnav

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import studio.calvaro.hitchnav.core.audio.DynamicBiasingInput
import studio.calvaro.hitchnav.core.data.BetaReportQueueRepository
import studio.calvaro.hitchnav.core.data.TouringPreferences
import studio.calvaro.hitchnav.core.dialogue.CockpitCommandDispatcher
import studio.calvaro.hitchnav.core.dialogue.CockpitUiCallbacks
import studio.calvaro.hitchnav.core.dialogue.DrivingSafetyGate
import studio.calvaro.hitchnav.core.dialogue.HitchCapabilityRegistry
import studio.calvaro.hitchnav.core.dialogue.adapters.FuelVoiceAdapter
import studio.calvaro.hitchnav.core.dialogue.adapters.GarageVoiceAdapter
import studio.calvaro.hitchnav.core.dialogue.adapters.GuardianVoiceAdapter
import studio.calvaro.hitchnav.core.dialogue.adapters.MapVoiceAdapter
import studio.calvaro.hitchnav.core.dialogue.adapters.NavVoiceAdapter
import studio.calvaro.hitchnav.core.dialogue.adapters.UtilityVoiceAdapter
import studio.calvaro.hitchnav.core.sync.RigPairSyncClient
import studio.calvaro.hitchnav.core.voice.HitchVoiceConsoleController
import kotlinx.coroutines.flow.filterNotNull
import studio.calvaro.hitchnav.tools.fuel.FuelVoiceCommandCoordinator
import studio.calvaro.hitchnav.tools.map.MapVoiceCommandCoordinator
import studio.calvaro.hitchnav.tools.nav.NavigationPipMiniWindow
import studio.calvaro.hitchnav.tools.quickactions.QuickActionRoute
import studio.calvaro.hitchnav.ui.CockpitDestination
import studio.calvaro.hitchnav.ui.HitchNavShell
import studio.calvaro.hitchnav.ui.ShellDependencies
import studio.calvaro.hitchnav.ui.buildVoiceRoutingContext
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.ui.theme.ThemePreferenceStore

/**
 * Holds the shell's navigation state as Compose state objects so that both the voice callbacks
 * built in onCreate and the intents passed to openFrom can change what the shell shows. routeId
 * starts at the HOME route.
 */
class MainActivity : ComponentActivity() {
    private val routeId = mutableStateOf(CockpitDestination.HOME.routeId)
    private val pendingDestination = mutableStateOf<CockpitDestination?>(null)
    private val pendingQuickAction = mutableStateOf<QuickActionRoute?>(null)
    /**
     * Assigned in onCreate. The wake-word callback and onDestroy both read it, so it must be
     * assigned before either of them runs.
     */
    private lateinit var voiceConsole: HitchVoiceConsoleController
    /**
     * Set only by onPictureInPictureModeChanged and read inside setContent, so entering or leaving
     * picture-in-picture recomposes the screen with or without the mini window.
     */
    private val inPictureInPicture = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as HitchNavApp
        val touringPreferences = TouringPreferences(app)
        // Camp fees are read through a lambda each time the coordinator asks, so it sees the
        // current touring setting rather than the value at creation.
        val mapCoordinator = MapVoiceCommandCoordinator(app.mapPoiRepository, app.offlineMapManager) { touringPreferences.settings.value.campFees }
        // This single coordinator instance goes both to the dispatcher's FuelVoiceAdapter and to
        // the shell's dependencies, so voice and screen share it.
        val fuelCoordinator = FuelVoiceCommandCoordinator(app.fuelRepository, app.discountRuleRepository, app.userDatabase, app.fuelPriceSyncClient)
        // Every UI callback below goes through this lambda. A voice command never opens a screen
        // directly; it only writes pendingDestination, and the shell receives that state.
        val open = { destination: CockpitDestination -> pendingDestination.value = destination }
        // The same registry feeds both the dispatcher and the DrivingSafetyGate given to the voice
        // console.
        val capabilityRegistry = HitchCapabilityRegistry.load(app)
        // The fix, antenna and vehicle providers are lambdas that read each StateFlow's value when
        // called, so each dispatch sees the latest state.
        val dispatcher = CockpitCommandDispatcher(
            capabilityRegistry = capabilityRegistry,
            navAdapter = NavVoiceAdapter(app.navigationCoordinator, app.tripPlannerRepository, app.tracerRepository, app.mapPoiRepository, app.hospitalRepository, app.freeDriveTripRepository, coDriverEngine = app.coDriverEngine),
            fuelAdapter = FuelVoiceAdapter(fuelCoordinator),
            mapAdapter = MapVoiceAdapter(mapCoordinator, app.userDatabase),
            guardianAdapter = GuardianVoiceAdapter(app.tripGuardianManager, coDriverEngine = app.coDriverEngine),
            garageAdapter = GarageVoiceAdapter(app.garageRepository, app.walkaroundController),
            utilityAdapter = UtilityVoiceAdapter(app.communityManager, app.ftaTvRepository, app.speechQueue, app.navigationCoordinator),
            fixProvider = { app.locationRepository.telemetry.value.lastFix },
            hasExternalAntennaProvider = { app.coverageOverlayStore.state.value.hasExternalAntenna },
            activeVehicleProvider = { app.garageRepository.state.value.activeVehicle },
            uiCallbacks = CockpitUiCallbacks(
                onOpenNavigator = { open(CockpitDestination.NAVIGATOR) },
                onOpenMap = { open(CockpitDestination.MAP) },
                onOpenFuel = { open(CockpitDestination.FUEL_LOGBOOK) },
                onOpenTracer = { open(CockpitDestination.TRACER) },
                onOpenCoverage = { open(CockpitDestination.COVERAGE) },
                onOpenAntenna = { open(CockpitDestination.ANTENNA_DIRECTOR) },
                onOpenGuardianSheet = { open(CockpitDestination.TRIP_GUARDIAN) },
                onOpenMedicalScreen = { open(CockpitDestination.EMERGENCY_MEDICAL) },
                onOpenGarage = { open(CockpitDestination.GARAGE) },
                onOpenRoadside = { open(CockpitDestination.ROADSIDE_ASSISTANCE) },
                onOpenUhfSheet = { open(CockpitDestination.UHF_CAMP_YARN) },
            ),
        )
        // Tool calls from the console go to the dispatcher. The biasing input is rebuilt on each
        // call from vehicle nicknames and the route's waypoint names after the first one;
        // waypoints [A, B, C] give [B, C]. With no fix the speed reads 0.0, and the console counts
        // as foreground while the lifecycle is at least STARTED.
        voiceConsole = HitchVoiceConsoleController(
            this, app.intentRouter, app.speechQueue,
            toolCallHandler = { dispatcher.dispatchToolCall(it) },
            biasingInputProvider = {
                DynamicBiasingInput(
                    garageVehicleNames = app.garageRepository.state.value.vehicles.map { it.nickname },
                    aheadRouteTowns = app.navigationCoordinator.state.value.route?.waypoints.orEmpty().drop(1).map { it.name },
                )
            },
            stage2CaptureHook = app.wakeWordManager::setStage2Capturing,
            routingContextProvider = { buildVoiceRoutingContext(app.locationRepository, app.garageRepository, app.walkaroundController) },
            safetyGate = DrivingSafetyGate(capabilityRegistry),
            speedKmhProvider = { app.locationRepository.telemetry.value.lastFix?.speedKmh ?: 0.0 },
            foregroundProvider = { lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) },
        )
        // A wake word with a null or blank command opens listening. Otherwise the command text
        // goes in as a one-entry N-best list, so "find fuel" is submitted as ["find fuel"].
        app.wakeWordManager.setOnWakeWithCommand { _, command ->
            if (command.isNullOrBlank()) voiceConsole.startListening() else voiceConsole.submitNBest(listOf(command))
        }
        // Only non-null map voice commands from the dispatcher reach the shell. The
        // RigPairSyncClient and the touring preferences are created per activity; the remaining
        // dependencies come from the application.
        val dependencies = ShellDependencies(
            appDatabase = app.appDatabase,
            userDatabase = app.userDatabase,
            rigPairSyncClient = RigPairSyncClient(app, app.userDatabase, app.garageRepository),
            garageRepository = app.garageRepository,
            walkaroundController = app.walkaroundController,
            speechQueue = app.speechQueue,
            fuelCoordinator = fuelCoordinator,
            discountRuleRepository = app.discountRuleRepository,
            locationRepository = app.locationRepository,
            mapPoiRepository = app.mapPoiRepository,
            offlineMapManager = app.offlineMapManager,
            mapCoordinator = mapCoordinator,
            mapVoiceCommands = dispatcher.mapVoiceCommands.filterNotNull(),
            hospitalRepository = app.hospitalRepository,
            nearestSignalFinder = app.nearestSignalFinder,
            tripGuardianManager = app.tripGuardianManager,
            communityManager = app.communityManager,
            wakeWordManager = app.wakeWordManager,
            coverageOverlayStore = app.coverageOverlayStore,
            campsStopsRepository = app.campsStopsRepository,
            navigationCoordinator = app.navigationCoordinator,
            tripPlannerRepository = app.tripPlannerRepository,
            tracerRepository = app.tracerRepository,
            ftaTvRepository = app.ftaTvRepository,
            freeDriveTripRepository = app.freeDriveTripRepository,
            intentRouter = app.intentRouter,
            weatherRiskCoordinator = app.weatherRiskCoordinator,
            touringPreferences = touringPreferences,
            fuelRepository = app.fuelRepository,
        )
        // Runs before setContent, so the first composition already sees the destination or quick
        // action of the launching intent.
        openFrom(intent)
        setContent {
            // The stored theme is loaded once and remembered. A change is saved first and then
            // written to the state, which recomposes HitchNavTheme with the new mode.
            var themeMode by remember { mutableStateOf(ThemePreferenceStore.load(this)) }
            HitchNavTheme(themeMode) {
                HitchNavShell(
                    dependencies = dependencies,
                    roadSafetyPreferences = app.roadSafetyPreferences,
                    touringPreferences = touringPreferences,
                    themeMode = themeMode,
                    onChangeThemeMode = { ThemePreferenceStore.save(this, it); themeMode = it },
                    routeId = routeId,
                    voiceConsole = voiceConsole,
                    pendingDestination = pendingDestination,
                    pendingQuickAction = pendingQuickAction,
                    dispatcher = dispatcher,
                    betaReportQueue = BetaReportQueueRepository(app),
                    appUpdater = app.appUpdater,
                    detectedFuelStop = app.detectedFuelStop,
                )
                // drawn over the shell, which keeps running its alerts underneath
                if (inPictureInPicture.value) {
                    // collectAsState recomposes the mini window whenever the navigation state
                    // changes.
                    NavigationPipMiniWindow(app.navigationCoordinator.state.collectAsState().value)
                }
            }
        }
    }

    /**
     * An intent delivered to the running activity takes the same path as the launching one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openFrom(intent)
    }

    // Leaving the app during guidance shrinks it to the picture-in-picture turn window.
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Only while the navigation state reports that guidance is active; otherwise leaving does
        // nothing here. runCatching swallows any exception from entering the mode, so the leave
        // goes on either way.
        if ((application as HitchNavApp).navigationCoordinator.state.value.isNavigating) {
            runCatching { enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build()) }
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Mirrors the system's mode into the state that decides whether the mini window is drawn.
        inPictureInPicture.value = isInPictureInPictureMode
    }

    override fun onResume() {
        super.onResume()
        val app = application as HitchNavApp
        // Paired with setForeground(false) in onPause, so the wake-word manager is told the
        // activity is in the foreground only between resume and pause.
        app.wakeWordManager.setForeground(true)
        // a permission granted in an earlier run starts the GPS, as the quick-actions popup does
        app.locationRepository.startIfPermitted()
        // back from the Unknown Sources settings, the waiting update is installed
        app.appUpdater.retryInstallIfPermitted()
    }

    /**
     * The wake-word manager is told about the background before the framework's own pause work
     * runs.
     */
    override fun onPause() {
        (application as HitchNavApp).wakeWordManager.setForeground(false)
        super.onPause()
    }

    /**
     * The wake callback is replaced with a no-op before the console is destroyed, so a later wake
     * through the application-level manager no longer reaches this activity's console.
     */
    override fun onDestroy() {
        (application as HitchNavApp).wakeWordManager.setOnWakeWithCommand { _, _ -> }
        voiceConsole.destroy()
        super.onDestroy()
    }

    /**
     * The quick action is applied before the destination and independently of it. If the intent is
     * null, lacks the extra, or the lookup yields null, the function returns and
     * pendingDestination keeps its previous value instead of being cleared.
     */
    private fun openFrom(intent: Intent?) {
        QuickActionRoute.fromIntent(intent)?.let { pendingQuickAction.value = it }
        pendingDestination.value = intent?.getStringExtra(EXTRA_DESTINATION)?.let(CockpitDestination::fromRouteId) ?: return
    }

    companion object {
        /**
         * The extra key that callers put a route id under; openFrom reads it, for example
         * "destination" set to the map's route id.
         */
        const val EXTRA_DESTINATION = "destination"
    }
}
