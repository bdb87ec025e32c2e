package studio.calvaro.hitchnav.tools.tracer

import android.os.Looper
import androidx.activity.ComponentActivity
import java.time.Duration
import androidx.activity.compose.setContent
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.StandIn
import studio.calvaro.hitchnav.closeHostedScreens
import studio.calvaro.hitchnav.core.location.FreeDriveRecordingService
import studio.calvaro.hitchnav.gpsFixAt
import studio.calvaro.hitchnav.gpsStartedWithoutMainActivity
import studio.calvaro.hitchnav.hosted
import studio.calvaro.hitchnav.screenTexts
import studio.calvaro.hitchnav.tapText
import studio.calvaro.hitchnav.typeInto
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.waitUntil

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class TracerTest {
    @After
    fun closeScreens() = closeHostedScreens()

    private val app = RuntimeEnvironment.getApplication() as HitchNavApp
    private val tracer get() = app.tracerRepository

    /** No spot and no recording left by another test, before the app's tracer first loads them. */
    @Before
    fun noSpots() = runBlocking {
        app.userDatabase.loadMarkedSpots().forEach { app.userDatabase.deleteMarkedSpot(it.id) }
        app.userDatabase.upsertSetting("hitchnav_tracer_prefs", "recording_spot_id", "")
    }

    private var navigatedTo: String? = null

    /** Marks "Creek camp" by car and drives 600 m north, a fix every 100 m, then stops recording. */
    private fun recordADrive(): ComponentActivity {
        gpsStartedWithoutMainActivity(app)
        gpsFixAt(app, -31.5, 145.8)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().hosted()
        activity.setContent { HitchNavTheme { TracerScreen(tracer, app.locationRepository, {}, { navigatedTo = it.label }, { null }, {}) } }
        tapText(activity, "Drive")
        typeInto(activity, "Optional spot name (e.g. River Bend Camp)", "Creek camp")
        tapText(activity, "MARK SPOT")
        for (i in 1..6) {
            // the location service hands on at most a fix a second
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            gpsFixAt(app, -31.5 + i * 0.0009, 145.8)
            assertTrue(waitUntil { tracer.state.value.trailPoints.size == i + 1 })
        }
        assertTrue(waitUntil { screenTexts(activity).any { it.startsWith("Recording: 7 pts · ") } })
        tapText(activity, "STOP RECORDING")
        return activity
    }

    @Test
    fun aDrivenTrailIsRecordedStoredAndBacktrackedToTheSpot() {
        StandIn.ensureRunning()
        StandIn.reset()
        val activity = recordADrive()
        // recording keeps the foreground service up, as HitchNavApp's tracer switch asks
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.component?.className == FreeDriveRecordingService::class.java.name })
        val stored = runBlocking { app.userDatabase.loadMarkedSpots() }.single()
        assertEquals(7, TracerGeometry.deserializeTrail(stored.outgoingTrailJson).size)

        tapText(activity, "Backtrack")
        assertTrue(waitUntil { "STOP BACKTRACK" in screenTexts(activity) })
        // the spot lies 600 m due south of the last fix
        assertEquals(180.0, tracer.state.value.bearingToSpotDeg, 0.5)
        assertEquals(600.0, tracer.state.value.distanceToSpotMeters, 2.0)
        // the routed road back is as long as the drive, so the trail followed mapped roads
        assertTrue(waitUntil { "USE ROAD NAVIGATION (MAPPED ROADS)" in screenTexts(activity) })
        assertTrue(StandIn.sawRequest("router.project-osrm.org", "/route/v1/driving/145.80000,-31.49460;145.80000,-31.50000"))
        tapText(activity, "USE ROAD NAVIGATION (MAPPED ROADS)")
        assertEquals("Creek camp", navigatedTo)
        tapText(activity, "STOP BACKTRACK")
    }

    @Test
    fun aTrailSharedWithoutSignalIsQueuedThenReachesTheLibraryAndIsListedNearby() {
        StandIn.ensureRunning()
        StandIn.reset("trails-api.example")
        val activity = recordADrive()
        tapText(activity, "Share")
        typeInto(activity, "Trail name", "Creek track")
        tapText(activity, "SEND TRAIL")
        assertTrue(waitUntil { "1 trail(s) queued offline — will upload in signal" in screenTexts(activity) })
        // back in signal, the next refresh uploads the queue first
        StandIn.reset()
        tapText(activity, "Refresh")
        assertTrue(waitUntil { StandIn.stored("trails-api.example", "trails").length() == 1 })
        // the privacy trim keeps the first 30 m (here the first 100 m leg) off the shared trail
        val shared = StandIn.stored("trails-api.example", "trails").getJSONObject(0).getJSONArray("points")
        assertEquals(5, shared.length())
        assertEquals(-31.4991, shared.getJSONArray(0).getDouble(0), 1e-6)
        assertTrue(waitUntil { "Creek track" in screenTexts(activity) })
        tapText(activity, "FOLLOW TRAIL")
        assertTrue(tracer.state.value.isBacktracking)
        tracer.stopBacktrack()
    }

    @Test
    fun aRiverMappedOnTheDirectLineIsFlaggedBeforeWalkingBack() {
        StandIn.ensureRunning()
        StandIn.reset()
        gpsStartedWithoutMainActivity(app)
        gpsFixAt(app, -30.0960, 145.9350)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().hosted()
        activity.setContent { HitchNavTheme { TracerScreen(tracer, app.locationRepository, {}, {}, { null }, {}) } }
        tapText(activity, "Walk")
        tapText(activity, "MARK SPOT")
        // half a kilometre north, across the Darling
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        gpsFixAt(app, -30.0910, 145.9350)
        assertTrue(waitUntil { tracer.lastGpsFix?.latitude == -30.0910 })
        tapText(activity, "Backtrack")
        val river = "River, waterbody, or cliff mapped near the direct line — Follow Breadcrumbs instead."
        // the online checks end with the footpath route, which the walk then follows
        assertTrue(waitUntil { tracer.state.value.run { directSafetyCheck.summary == river && footpathAvailable } })
        tapText(activity, "Direct to Spot")
        assertTrue(waitUntil { river in screenTexts(activity) })
        tapText(activity, "STOP BACKTRACK")
    }

    @Test
    fun theBreadcrumbRulesDropImpossibleWalksAndShortCrawls() {
        val metre = 1 / 111_320.0
        val walk = BreadcrumbThinner()
        assertTrue(walk.acceptFix(-31.5, 145.8, 0.0, 5.0, 1_000))
        // 20 m in 2 s is faster than anyone walks, and a 30 m fix is too coarse 3 s on
        assertFalse(walk.acceptFix(-31.5 + 20 * metre, 145.8, 0.0, 5.0, 3_000))
        assertFalse(walk.acceptFix(-31.5 + 3 * metre, 145.8, 0.0, 30.0, 4_000))
        val drive = BreadcrumbThinner()
        drive.acceptFix(-31.5, 145.8, 40.0, 5.0, 1_000, TracerTravelMode.DRIVE)
        // 25 m at a crawl is short of the 32 m a slow car needs; moving, 20 m is enough
        assertFalse(drive.acceptFix(-31.5 + 25 * metre, 145.8, 2.0, 5.0, 2_000, TracerTravelMode.DRIVE))
        assertTrue(drive.acceptFix(-31.5 + 25 * metre, 145.8, 30.0, 5.0, 3_000, TracerTravelMode.DRIVE))
    }
}
