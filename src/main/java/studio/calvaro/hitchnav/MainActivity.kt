/*
 * The launcher activity: the cockpit shell under HitchNavTheme with the stored theme. An intent's
 * "destination" extra (a route id, as the quick actions send) opens that screen.
 */
package studio.calvaro.hitchnav

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import studio.calvaro.hitchnav.core.data.TouringPreferences
import studio.calvaro.hitchnav.core.sync.RigPairSyncClient
import studio.calvaro.hitchnav.tools.fuel.FuelVoiceCommandCoordinator
import studio.calvaro.hitchnav.tools.map.MapVoiceCommandCoordinator
import studio.calvaro.hitchnav.ui.CockpitDestination
import studio.calvaro.hitchnav.ui.HitchNavShell
import studio.calvaro.hitchnav.ui.ShellDependencies
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.ui.theme.ThemePreferenceStore

class MainActivity : ComponentActivity() {
    private val routeId = mutableStateOf(CockpitDestination.HOME.routeId)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as HitchNavApp
        val touringPreferences = TouringPreferences(app)
        val mapCoordinator = MapVoiceCommandCoordinator(app.mapPoiRepository, app.offlineMapManager) { touringPreferences.settings.value.campFees }
        val dependencies = ShellDependencies(
            appDatabase = app.appDatabase,
            userDatabase = app.userDatabase,
            rigPairSyncClient = RigPairSyncClient(app, app.userDatabase, app.garageRepository),
            garageRepository = app.garageRepository,
            walkaroundController = app.walkaroundController,
            speechQueue = app.speechQueue,
            fuelCoordinator = FuelVoiceCommandCoordinator(app.fuelRepository, app.discountRuleRepository, app.userDatabase, app.fuelPriceSyncClient),
            discountRuleRepository = app.discountRuleRepository,
            locationRepository = app.locationRepository,
            mapPoiRepository = app.mapPoiRepository,
            offlineMapManager = app.offlineMapManager,
            mapCoordinator = mapCoordinator,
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
        openFrom(intent)
        setContent {
            var themeMode by remember { mutableStateOf(ThemePreferenceStore.load(this)) }
            HitchNavTheme(themeMode) {
                HitchNavShell(
                    dependencies = dependencies,
                    roadSafetyPreferences = app.roadSafetyPreferences,
                    touringPreferences = touringPreferences,
                    themeMode = themeMode,
                    onChangeThemeMode = { ThemePreferenceStore.save(this, it); themeMode = it },
                    routeId = routeId,
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openFrom(intent)
    }

    private fun openFrom(intent: Intent?) {
        val destination = intent?.getStringExtra(EXTRA_DESTINATION)?.let(CockpitDestination::fromRouteId) ?: return
        routeId.value = destination.routeId
    }

    companion object {
        const val EXTRA_DESTINATION = "destination"
    }
}
