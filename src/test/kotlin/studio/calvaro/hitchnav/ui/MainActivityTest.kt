/*
 * Drives MainActivity end to end under Robolectric on a tall portrait screen, mostly through
 * visible text. Each test opens the cockpit, often at a destination named by an intent extra, then
 * taps labels and feeds GPS fixes, network and telephony state, or speech results. It then waits
 * on screen text, stored preferences, database rows, StandIn's recorded requests or the speech
 * queue. HitchNavApp's coordinator, repositories, speech queue and user database outlive each
 * test, so tests clear what they leave, and @After stops guidance and the wake word.
 */
package studio.calvaro.hitchnav.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import java.time.Duration
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSpeechRecognizer
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.MainActivity
import studio.calvaro.hitchnav.StandIn
import studio.calvaro.hitchnav.awaitBrain
import studio.calvaro.hitchnav.closeHostedScreens
import studio.calvaro.hitchnav.core.data.BetaReportCategory
import studio.calvaro.hitchnav.core.data.BetaReportPayloadBuilder
import studio.calvaro.hitchnav.core.data.BetaReportQueueRepository
import studio.calvaro.hitchnav.core.data.FreshnessLevel
import studio.calvaro.hitchnav.core.data.HitchnavApiSyncClient
import studio.calvaro.hitchnav.core.data.MobileCarrier
import studio.calvaro.hitchnav.core.data.RigPreset
import studio.calvaro.hitchnav.core.data.RigProfile
import studio.calvaro.hitchnav.core.data.RigProfileStorage
import studio.calvaro.hitchnav.core.data.TouringPreferences
import studio.calvaro.hitchnav.core.guardian.GuardianCoverageLookahead
import studio.calvaro.hitchnav.core.guardian.SafeZonePoint
import studio.calvaro.hitchnav.gpsFixAt
import studio.calvaro.hitchnav.hosted
import studio.calvaro.hitchnav.locationGranted
import studio.calvaro.hitchnav.phoneOnWifi
import studio.calvaro.hitchnav.screenTexts
import studio.calvaro.hitchnav.startWorkManager
import studio.calvaro.hitchnav.tapSwitch
import studio.calvaro.hitchnav.tapText
import studio.calvaro.hitchnav.typeInto
import studio.calvaro.hitchnav.tools.coverage.CoverageTruthStore
import studio.calvaro.hitchnav.tools.nav.NavPolylineUtils
import studio.calvaro.hitchnav.tools.nav.NavWaypoint
import studio.calvaro.hitchnav.tools.nav.NavigationCoordinator
import studio.calvaro.hitchnav.tools.guardian.IceCardActivity
import studio.calvaro.hitchnav.tools.quickactions.QuickActionRoute
import studio.calvaro.hitchnav.tools.quickactions.QuickActionsPopupActivity
import studio.calvaro.hitchnav.waitUntil

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class MainActivityTest {
    @After
    fun closeScreens() {
        // This runs first, so the screens are closed before the app-wide coordinator and wake word
        // manager are stopped.
        closeHostedScreens()
        // guidance left running would resume in later tests, as the user database outlives each
        (RuntimeEnvironment.getApplication() as HitchNavApp).navigationCoordinator.stopNavigation()
        // the wake word's capture loop reads the shadow mic without pause: end it with this test
        (RuntimeEnvironment.getApplication() as HitchNavApp).wakeWordManager.release()
    }

    @Test
    fun theCockpitShowsItsCardsAndATappedToolOpensAndBackReturnsHome() {
        // the deck's waking pulse animates without end: frames come only as the clock moves
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().hosted()
        // framesUntil is used rather than waitUntil because, with the choreographer paused, frames
        // arrive only as framesUntil advances the main looper clock.
        assertTrue(framesUntil { "GARAGE" in screenTexts(activity) && "FUEL & LOG BOOK" in screenTexts(activity) })
        // the push-to-talk deck wakes once the brain database is open
        assertTrue(framesUntil { "Talk to Hitch" in screenTexts(activity) })
        tapText(activity, "FUEL & LOG BOOK")
        // Opening the tool replaces the home cards, so GARAGE disappearing shows the fuel screen
        // is up.
        assertTrue(framesUntil { "GARAGE" !in screenTexts(activity) })
        // Back goes through the dispatcher, the same route a system back gesture takes.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(framesUntil { "GARAGE" in screenTexts(activity) })
    }

    @Test
    fun anIntentNamingADestinationOpensItsScreen() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_DESTINATION, CockpitDestination.SPIRIT_LEVEL.routeId)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().hosted()
        // Both conditions are needed: the home card must be gone and some text must be present, so
        // a blank frame between screens does not pass as the spirit level.
        assertTrue(waitUntil { "GARAGE" !in screenTexts(activity) && screenTexts(activity).isNotEmpty() })
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(waitUntil { "GARAGE" in screenTexts(activity) })
    }

    /** The cockpit opened at [destination] on Wi-Fi, the stand-in fresh, with a fix at [lat], [lon]. */
    private fun onlineCockpitAt(app: HitchNavApp, destination: CockpitDestination, lat: Double, lon: Double): MainActivity {
        StandIn.ensureRunning()
        StandIn.reset()
        // Network and location permission are set before the activity is built, so the cockpit
        // sees both as it opens.
        phoneOnWifi(app)
        locationGranted(app)
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_DESTINATION, destination.routeId)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().hosted()
        // The fix is asserted after launch, once the cockpit has had the chance to start the GPS.
        assertTrue(gpsFixAt(app, lat, lon))
        return activity
    }

    @Test
    fun refreshingTheMapsDataSyncsHazardsAndFuelPrices() {
        val activity = onlineCockpitAt(RuntimeEnvironment.getApplication() as HitchNavApp, CockpitDestination.MAP, -31.4990, 145.8480)
        // Every freshness level's compact badge is collected, so the map's badge is found whatever
        // level its data is at.
        val badges = FreshnessLevel.entries.map { it.compactBadge }
        assertTrue(waitUntil { screenTexts(activity).any { it in badges } })
        // The first badge on screen is tapped to reach the refresh action.
        tapText(activity, screenTexts(activity).first { it in badges })
        tapText(activity, "REFRESH NOW WHEN ONLINE")
        assertTrue(waitUntil { screenTexts(activity).any { "Road hazards updated. Fuel prices updated." in it } })
        // This checks that StandIn saw the hazards path on that host, not only that the message
        // appeared.
        assertTrue(StandIn.sawRequest("sync-api.example", "/api/hazards"))
    }

    @Test
    fun aBetaReportQueuedWithoutSignalIsSentOnceTheAppIsOnline() {
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        StandIn.ensureRunning()
        StandIn.reset()
        val queue = BetaReportQueueRepository(app)
        val report = BetaReportPayloadBuilder.build(
            BetaReportCategory.entries.first(), "Sam", "No signal at Wilcannia", false, false,
            "2.0.0", "Pixel", "15", "map", "towing", null, null, null,
        )
        // The report is queued with isOnline = false before any activity exists, so the later
        // triggers are only Wi-Fi and MainActivity starting.
        runBlocking { queue.submitOrQueue(report, isOnline = false) }
        phoneOnWifi(app)
        Robolectric.buildActivity(MainActivity::class.java).setup().hosted()
        // Exactly one stored report shows the queued report went up once and was not duplicated.
        assertTrue(waitUntil { StandIn.stored("api.beta-reports.example", "reports").length() == 1 })
        // the queue is stored again once the upload has answered
        assertTrue(waitUntil { queue.pendingCount() == 0 })
    }

    @Test
    fun onWifiTheAppInstallsTheNewerBrainThatTheSnapshotChannelPublishes() {
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        StandIn.ensureRunning()
        StandIn.reset()
        // The test requires awaitBrain to report success before the phone goes on Wi-Fi.
        assertTrue(awaitBrain(app))
        phoneOnWifi(app)
        Robolectric.buildActivity(MainActivity::class.java).setup().hosted()
        // the channel publishes revision 6 over the bundled 5
        assertTrue(waitUntil { app.getSharedPreferences("hitch_brain_meta", Context.MODE_PRIVATE).getInt("installed_brain_rev", 0) == 6 })
        assertTrue(StandIn.sawRequest("downloads.cdn.example", "/brain/hitch_brain.db.gz"))
    }

    @Test
    fun theCockpitStartsTheGpsWhenItOpensWithThePermissionGranted() {
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        // Only the permission is set up, with no StandIn and no network, so the fix alone is
        // checked.
        locationGranted(app)
        Robolectric.buildActivity(MainActivity::class.java).setup().hosted()
        // no tap on the GPS pill: the fix reaches the telemetry
        assertTrue(gpsFixAt(app, -31.4990, 145.8400))
    }

    @Test
    fun theStormTrackerAssessesTheCampAtTheFix() {
        // camped near Narromine, inside the Central West severe thunderstorm warning
        val activity = onlineCockpitAt(RuntimeEnvironment.getApplication() as HitchNavApp, CockpitDestination.STORM_TRACKER, -32.5, 148.0)
        // Refresh is tapped after the fix is in, so the assessment is made for -32.5, 148.0.
        tapText(activity, "Refresh")
        assertTrue(waitUntil { "Severe thunderstorms over the Central West" in screenTexts(activity) })
    }

    /** The navigator guiding from Cobar to Wilcannia, at 80 km/h in Cobar's bundled 50 zone. */
    private fun guidedOutOfCobar(app: HitchNavApp): MainActivity {
        StandIn.ensureRunning()
        locationGranted(app)
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_DESTINATION, CockpitDestination.NAVIGATOR.routeId)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().hosted()
        val nav = app.navigationCoordinator
        previewCobarToWilcannia(nav)
        // The route is confirmed only once a preview is up.
        assertTrue(waitUntil { nav.state.value.isPreviewingRoutes })
        // Guidance is confirmed before the fix, so the 80 km/h fix heading 270°, due west, arrives
        // while navigating.
        nav.confirmSelectedRoute()
        assertTrue(gpsFixAt(app, -31.4990, 145.8480, bearing = 270f, speedKmh = 80f))
        return activity
    }

    @Test
    fun theMapShowsTheSpeedZonesLimit() {
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        val activity = guidedOutOfCobar(app)
        // The shown limit is 50 km/h although the fix reports 80, so the text comes from the zone
        // and not from the speed.
        assertTrue(waitUntil { "Speed limit 50 km/h" in screenTexts(activity) })
        // Guidance is stopped here as well as in @After.
        app.navigationCoordinator.stopNavigation()
    }

    @Test
    fun theMapShowsTheDistanceToTheNextStep() {
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        val activity = guidedOutOfCobar(app)
        val nav = app.navigationCoordinator
        assertTrue(waitUntil {
            // The expected line is built from the coordinator's own distance and current step,
            // formatted by NavPolylineUtils, so the test holds whatever the route produces.
            nav.state.value.let { "${NavPolylineUtils.formatTurnDistance(it.distanceToNextTurnMeters)} · ${it.currentStep!!.instruction}" } in screenTexts(activity)
        })
        nav.stopNavigation()
    }

    @Test
    fun aQuickActionFromThePopupOpensItsScreen() {
        val popup = Robolectric.buildActivity(QuickActionsPopupActivity::class.java).setup().hosted()
        tapText(popup, "Nearest hospital")
        // The intent the popup tried to start is taken from the shadow and replayed into a fresh
        // MainActivity, because Robolectric only records the launch.
        val intent = shadowOf(popup).nextStartedActivity
        // The popup finishes itself after the tap.
        assertTrue(popup.isFinishing)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().hosted()
        assertTrue(waitUntil { "Call 000" in screenTexts(activity) })
    }

    @Test
    fun aCampsAimAntennaOpensTheDirectorOnThatCamp() {
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        // The database is seeded before launch, and the later search expects Drummond Park Rest
        // Area among its results.
        runBlocking { app.appDatabase.seedIfNeeded() }
        locationGranted(app)
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_DESTINATION, CockpitDestination.CAMPS_STOPS.routeId)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().hosted()
        assertTrue(gpsFixAt(app, -31.4990, 145.8400))
        // Two filters are tapped in turn before the rest area is looked for.
        tapText(activity, "Free Stay")
        tapText(activity, "Toilets")
        assertTrue(waitUntil { "Drummond Park Rest Area" in screenTexts(activity) && "Aim antenna" in screenTexts(activity) })
        tapText(activity, "Aim antenna")
        assertTrue(waitUntil { "Antenna Director" in screenTexts(activity) && "Cobar (NSW)" in screenTexts(activity) })
        // the director aims from the camp, so driving on to Sydney leaves its towers as they are
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Waiting on telemetry's lastFix confirms the Sydney fix was taken in before the screen is
        // checked.
        assertTrue(gpsFixAt(app, -33.8688, 151.2093) && waitUntil { app.locationRepository.telemetry.value.lastFix?.latitude == -33.8688 })
        // assertFalse over a 3_000 wait means the director must keep showing Cobar (NSW) for the
        // whole wait.
        assertFalse(waitUntil(3_000) { "Cobar (NSW)" !in screenTexts(activity) })
    }

    @Test
    fun aCampAddedToTheTripIsShownByThePlannerAndSaved() {
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        runBlocking { app.appDatabase.seedIfNeeded() }
        // the user database outlives each test
        runBlocking { app.userDatabase.loadPlannedTrips().forEach { app.userDatabase.deletePlannedTrip(it.id) } }
        // The in-memory trip is cleared as well as the saved trips, so the planner starts with no
        // stops.
        app.tripPlannerRepository.clearCurrentTrip()
        locationGranted(app)
        val camps = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_DESTINATION, CockpitDestination.CAMPS_STOPS.routeId)
        val controller = Robolectric.buildActivity(MainActivity::class.java, camps).setup()
        val activity = controller.hosted()
        assertTrue(gpsFixAt(app, -31.4990, 145.8400))
        tapText(activity, "Free Stay")
        tapText(activity, "Toilets")
        assertTrue(waitUntil { "Drummond Park Rest Area" in screenTexts(activity) })
        tapText(activity, "Drummond Park Rest Area")
        tapText(activity, "Add to trip")
        // newIntent delivers the trip planner destination to the running activity instead of
        // building a new one.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_DESTINATION, CockpitDestination.TRIP_PLANNER.routeId))
        tapText(activity, "Trip Planner")
        assertTrue(waitUntil { "1. Drummond Park Rest Area" in screenTexts(activity) })
        tapText(activity, "SAVE TRIP")
        // Saved trips were emptied above, so a count of exactly one means this save.
        assertTrue(waitUntil { runBlocking { app.userDatabase.loadPlannedTrips() }.size == 1 })
        // back on Saved Trips, the trip is listed
        activity.onBackPressedDispatcher.onBackPressed()
        // The listing text is matched exactly, including "1 stops".
        assertTrue(waitUntil { "1 stops: Drummond Park Rest Area" in screenTexts(activity) })
    }

    @Test
    @Config(qualifiers = "w411dp-h4000dp") // the touring switches sit far down the settings list
    fun thePaidCampsSettingIsStoredForTheCampSearch() {
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_DESTINATION, CockpitDestination.SETTINGS.routeId)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().hosted()
        assertTrue(waitUntil { "Paid camps" in screenTexts(activity) })
        tapSwitch(activity, "Paid camps")
        // A new TouringPreferences instance reads the stored value, so this checks that the switch
        // was saved and not only toggled on screen.
        assertTrue(waitUntil { TouringPreferences(app).settings.value.campFees.allowPaid })
    }

    @Test
    @Config(qualifiers = "w411dp-h4000dp")
    fun aDictatedIssueIsAddedToTheOpenReport() {
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_DESTINATION, CockpitDestination.SETTINGS.routeId)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().hosted()
        tapText(activity, "REPORT AN ISSUE")
        typeInto(activity, "What happened?", "Missed turn")
        tapText(activity, "🎙 SPEAK ISSUE")
        // the system's speech overlay answers
        val dictation = shadowOf(activity).nextStartedActivityForResult.intent
        val heard = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("the map froze"))
        // RESULT_OK comes back with one recognised phrase in EXTRA_RESULTS, as a speech activity
        // would return it.
        shadowOf(activity).receiveResult(dictation, Activity.RESULT_OK, heard)
        // The phrase is appended after the typed text with a single space.
        assertTrue(waitUntil { "Missed turn the map froze" in screenTexts(activity) })
    }

    @Test
    fun theEmergencyScreensIceCardButtonOpensTheIceCard() {
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_DESTINATION, CockpitDestination.EMERGENCY_MEDICAL.routeId)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().hosted()
        tapText(activity, "ICE card")
        // If nothing was started, the null-safe calls yield null and the comparison with the class
        // name fails.
        assertEquals(IceCardActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
    }

    @Test
    fun aFullTankLoggedInTheLogBookFillsTheFuelGauge() {
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        // The tank starts at a quarter, so a rise to 1.0 can only come from the fill.
        TouringPreferences(app).setCurrentFuelFraction(0.25)
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_DESTINATION, CockpitDestination.FUEL_LOGBOOK.routeId)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().hosted()
        tapText(activity, "LOG BOOK")
        tapText(activity, "+ LOG FUEL FILL-UP")
        // 200 ¢/L and a $100 total come to 50 L, and the check below expects the gauge at full
        // after that fill.
        typeInto(activity, "Bowser price ¢/L (required offline)", "200")
        typeInto(activity, "Total cost ($)", "100")
        tapText(activity, "SAVE FILL")
        val full = waitUntil { TouringPreferences(app).settings.value.currentFuelFraction == 1.0 }
        // the user database outlives each test
        runBlocking { app.userDatabase.loadLogBookEntries().forEach { app.userDatabase.deleteLogBookEntry(it.id) } }
        assertTrue(full)
    }

    @Test
    fun theRouteCoverageCheckReadsTheSimsNetworkAndItsReportedDropouts() {
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        StandIn.ensureRunning()
        Robolectric.buildActivity(MainActivity::class.java).setup().hosted()
        val nav = app.navigationCoordinator
        previewCobarToWilcannia(nav)
        assertTrue(waitUntil { nav.state.value.isPreviewingRoutes })
        // the phone lost Telstra twice where the route sets out: a dropout the drivers confirmed
        val (lat, lon) = nav.state.value.route!!.coordinates.first()
        // Two observations of no service are recorded at the same point before the coverage result
        // is checked.
        repeat(2) { CoverageTruthStore.recordLocalObservation(app, MobileCarrier.TELSTRA, false, lat, lon, hasService = false) }
        // Candidate 0 is selected after the observations are stored, and the wait for the coverage
        // result follows.
        nav.selectCandidateRoute(0)
        assertTrue(waitUntil { nav.state.value.routeCoverage?.hasVerifiedDropouts == true })
        // The label names the carrier that was passed to recordLocalObservation.
        assertEquals("your Telstra network", nav.state.value.routeCoverage!!.carrierLabel)
    }

    @Test
    fun theFuelGaugeBurnsDownWithTheKilometresDriven() {
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        // The tank starts full, so any value below 1.0 shows a burn.
        TouringPreferences(app).setCurrentFuelFraction(1.0)
        locationGranted(app)
        Robolectric.buildActivity(MainActivity::class.java).setup().hosted()
        // west along the Barrier Hwy, 1.1 km a minute; the burn is written once past a kilometre
        // (a fix that arrives while the last is still being handled may be skipped, as on a phone)
        val start = System.currentTimeMillis()
        // any stops at the first minute that shows a burn, so at most five fixes are sent, for
        // minutes 0 to 4.
        val burned = (0..4).any { minute ->
            val lon = 145.8400 - minute * 0.0115
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            // timeMs spaces the fixes a minute apart on the fix clock, while the looper only idles
            // two seconds between them.
            gpsFixAt(app, -31.4990, lon, speedKmh = 66f, timeMs = start + minute * 60_000L) &&
                waitUntil { app.locationRepository.telemetry.value.lastFix?.longitude == lon } &&
                waitUntil(3_000) { TouringPreferences(app).settings.value.currentFuelFraction < 1.0 }
        }
        assertTrue(burned)
    }

    @Test
    fun guidedIntoALongDeadZoneTheGuardianOffersACheckIn() {
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        StandIn.ensureRunning()
        // WorkManager is started before the guardian is enabled, so the check-in it schedules has
        // a manager.
        startWorkManager()
        // a clock before 6 am, so the daily check-in falls due tonight at 8, inside the next day
        val zone = TimeZone.getDefault()
        val utcHour = ZonedDateTime.now(ZoneOffset.UTC).hour
        // The offset makes the local time about 3 am. For 20:00 UTC, 3 − 20 = −17 is below −12 and
        // becomes +7, and 20 + 7 reads as 3 am. For 02:00 UTC the offset is +1.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((3 - utcHour).let { if (it < -12) it + 24 else it })))
        app.tripGuardianManager.setTripGuardianEnabled(true)
        // The original zone is restored straight away, so only enabling the guardian saw the
        // shifted clock.
        TimeZone.setDefault(zone)
        locationGranted(app)
        Robolectric.buildActivity(MainActivity::class.java).setup().hosted()
        val nav = app.navigationCoordinator
        // west of Cobar the Barrier Hwy runs out of signal for a long stretch before Wilcannia
        previewCobarToWilcannia(nav)
        // The route is confirmed only once the preview's routeCoverage is set.
        assertTrue(waitUntil { nav.state.value.routeCoverage != null })
        nav.confirmSelectedRoute()
        // The prompt is waited for after this 80 km/h fix at the route's start.
        assertTrue(gpsFixAt(app, -31.4990, 145.8480, speedKmh = 80f))
        assertTrue(waitUntil {
            spokenTexts(app).any { it == GuardianCoverageLookahead.PRE_BLACKSPOT_VOICE_PROMPT }
        })
    }

    /** Everything the speech queue is saying, has said last or holds, as text. */
    private fun spokenTexts(app: HitchNavApp) = app.speechQueue.state.value
        .let { listOfNotNull(it.activeUtterance, it.lastSpokenUtterance) + it.queuedUtterances }.map { it.originalText }

    /**
     * The route starts at the same point the Cobar fixes use, and the final argument is passed as
     * null.
     */
    private fun previewCobarToWilcannia(nav: NavigationCoordinator) =
        nav.previewRouteTo(-31.4990, 145.8480, NavWaypoint("wilcannia", "Wilcannia", latitude = -31.5580, longitude = 143.3780), null)

    /**
     * Runs up to 2000 rounds, each advancing the main looper 16 ms (about 32 s of frames in all)
     * and sleeping 10 ms of wall time. A check that throws counts as not yet.
     */
    private fun framesUntil(check: () -> Boolean) = (1..2_000).any {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        Thread.sleep(10)
        runCatching(check).getOrDefault(false)
    }

    /** The cockpit opened by the Talk to Hitch quick action, listening, on a phone with a recognizer. */
    private fun listeningCockpit(app: HitchNavApp): MainActivity {
        // Audio permission and a registered RecognitionService entry come first, so a query for
        // recognition services finds one.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val service = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.example.asr"; name = "Recognizer" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), service)
        // The brain and the seeded database are ready before the activity opens.
        assertTrue(awaitBrain(app))
        runBlocking { app.appDatabase.seedIfNeeded() }
        // the listening deck's waveform animates without end: frames come only as the clock moves
        ShadowChoreographer.setPaused(true)
        // Builds the same intent the Talk to Hitch quick action sends.
        val intent = QuickActionRoute.buildMainActivityIntent(app, QuickActionRoute.TALK_TO_HITCH)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().hosted()
        // The deck is listening once "Listening..." shows, with frames advanced by framesUntil
        // because the choreographer is paused.
        assertTrue(framesUntil { "Listening..." in screenTexts(activity) })
        return activity
    }

    /**
     * Delivers one sentence as the recognition result to the most recently created recognizer.
     */
    private fun hear(sentence: String) = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(sentence)) })

    @Test
    fun talkToHitchListensAndShowsTheReply() {
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        val activity = listeningCockpit(app)
        hear("mute")
        // Muting shows in two places: the speech queue's muted flag and the deck no longer
        // listening.
        assertTrue(framesUntil { app.speechQueue.state.value.isMuted && "Listening..." !in screenTexts(activity) })
    }

    /** Guidance started from Alice Springs to Tilmouth Well on the stand-in's route. */
    private fun guidingToTilmouthWell(app: HitchNavApp): NavigationCoordinator {
        StandIn.ensureRunning()
        StandIn.reset()
        val nav = app.navigationCoordinator
        // Origin and destination coordinates are passed directly, so the preview needs no fix and
        // no activity.
        nav.previewRouteTo(-23.6980, 133.8807, NavWaypoint("tilmouth", "Tilmouth Well", latitude = -22.8130, longitude = 132.6010), null)
        assertTrue(waitUntil { nav.state.value.isPreviewingRoutes })
        nav.confirmSelectedRoute()
        return nav
    }

    @Test
    fun startingGuidanceSpeaksTheBriefingWithTheRoadClosureOnTheRoute() {
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        StandIn.ensureRunning()
        Robolectric.buildActivity(MainActivity::class.java).setup().hosted()
        // the stand-in's road hazards hold the Kidman Way closed at the Sandy Creek causeway
        assertTrue(runBlocking { HitchnavApiSyncClient.syncRoadHazards(app.appDatabase, -31.5, 145.8) })
        val nav = app.navigationCoordinator
        // Cobar to Wilcannia passes it; the setting's default depth speaks the safety essentials
        previewCobarToWilcannia(nav)
        assertTrue(waitUntil { nav.state.value.isPreviewingRoutes })
        nav.confirmSelectedRoute()
        assertTrue(waitUntil {
            // Only the start and end of the briefing are fixed, and the middle is free.
            spokenTexts(app).any { it.startsWith("Rig heads-up: ") && it.endsWith(" Road closure ahead: Kidman Way closed at Sandy Creek causeway.") }
        })
    }

    @Test
    fun leavingTheAppDuringGuidanceShowsThePictureInPictureTurnWindow() {
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        guidingToTilmouthWell(app)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.hosted()
        // userLeaving simulates the user leaving the app while guidance runs.
        controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
        // the system then reports the mode change
        activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
        // Any distance passes, but the time left must read exactly 2h 3m.
        assertTrue(waitUntil { screenTexts(activity).any { it.endsWith(" km left · 2h 3m") } })
    }

    @Test
    fun duringAWalkaroundNextTicksTheItemOff() {
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        // The walkaround starts on the 4WD caravan list before the cockpit listens, so "next" has
        // a current item.
        app.walkaroundController.start(RigPreset.CARAVAN_4WD)
        listeningCockpit(app)
        hear("next")
        // After one "next", the current index is 1 and item 0 is completed.
        assertTrue(framesUntil { app.walkaroundController.state.value.let { it.currentIndex == 1 && 0 in it.completedIndices } })
        // a tick on another rig's shorter checklist starts that list at its first step
        val walk = app.walkaroundController
        // Advances to the last item of the caravan list.
        while (walk.state.value.currentIndex < walk.state.value.items.lastIndex) walk.next()
        // Item 0 is ticked with the campervan preset named, not the one that is running.
        walk.toggleItem(0, RigPreset.CAMPERVAN)
        // The repeated current item reads step 1, so the list restarted.
        assertTrue(walk.repeatCurrent().startsWith("Step 1 of "))
    }

    @Test
    fun atSpeedHitchAsksBeforeCancellingTheRoute() {
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        // Guidance is running before the cockpit opens and listens.
        val nav = guidingToTilmouthWell(app)
        locationGranted(app)
        listeningCockpit(app)
        // 90 km/h out of Alice Springs (handed on once a frame has run)
        assertTrue(gpsFixAt(app, -23.6980, 133.8807, bearing = 305f, speedKmh = 90f, until = ::framesUntil))
        hear("cancel route")
        val asked = framesUntil {
            spokenTexts(app).any { it == "Go ahead with cancel route?" }
        }
        // The question was spoken and guidance is still on, so the command is waiting for an
        // answer.
        assertTrue(asked && nav.state.value.isNavigating)
    }

    @Test
    fun aFixOverAStateBorderIsSpokenOnce() {
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        locationGranted(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().hosted()
        // from Goondiwindi (QLD) across the river to Boggabilla (NSW), and back and forth again
        for ((lat, lon) in listOf(-28.55 to 150.31, -28.90 to 150.31, -28.55 to 150.31, -28.90 to 150.31)) {
            // the GPS hands on a fix a second after the last one at the soonest
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertTrue(gpsFixAt(app, lat, lon) && waitUntil { app.locationRepository.telemetry.value.lastFix?.latitude == lat })
            screenTexts(activity)
        }
        // Welcomes are counted across active, last and queued utterances, and exactly one is
        // required.
        assertTrue(waitUntil { spokenTexts(app).count { it.startsWith("Welcome to New South Wales") } == 1 })
    }

    @Test
    fun arrivingHomeTheGuardianSaysItHasSnoozed() {
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        startWorkManager()
        val guardian = app.tripGuardianManager
        guardian.setTripGuardianEnabled(true)
        // Home sits about 70 m from the fix below, 0.0005° off in both latitude and longitude.
        guardian.updateHomeBase(SafeZonePoint("Home", -31.4990, 145.8420))
        guardian.setSafeZoneAutoSnoozeEnabled(true)
        locationGranted(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().hosted()
        assertTrue(gpsFixAt(app, -31.4995, 145.8425))
        screenTexts(activity)
        assertTrue(waitUntil {
            spokenTexts(app).any { it == "Welcome home — I've snoozed Trip Guardian for you." }
        })
        // the cockpit's telemetry strip follows the guardian
        assertTrue(waitUntil { "Guardian snoozed safe zone" in screenTexts(activity) })
    }

    @Test
    fun aSignalDropThatHoldsIsSpoken() {
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        // a phone with a ready SIM
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val phone = shadowOf(app.getSystemService(TelephonyManager::class.java))
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM)
        phone.setSimState(TelephonyManager.SIM_STATE_READY)
        Robolectric.buildActivity(MainActivity::class.java).setup().hosted()
        // The test waits until the app has registered its telephony callback, because service
        // states set before that would reach no listener.
        assertTrue(waitUntil { phone.lastTelephonyCallback != null })
        // In service first, then out, so there is a drop to report.
        phone.setServiceState(ServiceState().apply { state = ServiceState.STATE_IN_SERVICE })
        phone.setServiceState(ServiceState().apply { state = ServiceState.STATE_OUT_OF_SERVICE })
        // spoken once the drop has held for the monitor's 20 s
        assertTrue(waitUntil {
            spokenTexts(app).any { it == "Mobile signal lost" }
        })
    }

    @Test
    fun theCoDriverWarnsOfALowBridgeOnTheRoadAhead() {
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        // the garage's vehicles live in the user database, which outlives each test: none is active
        fun clearGarage() = app.garageRepository.state.value.vehicles.forEach { app.garageRepository.deleteVehicle(it.id) }
        clearGarage()
        // The rig is 3.6 m tall, higher than the 3.50 m clearance in the expected warning.
        RigProfileStorage.save(app, RigProfile.defaultForPreset(RigPreset.CARAVAN_4WD).copy(rigHeightMeters = 3.6))
        locationGranted(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().hosted()
        // driving north into Dubbo, 3 km short of the 3.5 m Erskine St rail bridge
        assertTrue(gpsFixAt(app, -32.275, 148.604, bearing = 0f, speedKmh = 50f))
        screenTexts(activity)
        // The warning is matched by its start, with the bridge name and the clearance to two
        // decimals.
        val warned = waitUntil {
            spokenTexts(app).any { it.startsWith("Low clearance ahead: Dubbo Erskine St Rail Bridge at 3.50 metres") }
        }
        // the garage took the saved rig in as a vehicle
        clearGarage()
        assertTrue(warned)
    }
}
