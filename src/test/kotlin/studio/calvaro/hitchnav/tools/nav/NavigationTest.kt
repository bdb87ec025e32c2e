/*
 * Drives the app's navigation coordinator end to end under Robolectric. Routes are previewed, then
 * confirmed into guidance. The tests feed GPS fixes either through the app or straight into
 * onLocationUpdate, and check the outcome in nav.state. Each test first calls StandIn.reset,
 * sometimes naming a host, and some later assert which requests StandIn saw. Inside a test the
 * order matters: a preview must reach isPreviewingRoutes before confirmSelectedRoute can turn it
 * into guidance. The coordinator and user database live on the shared application object, which is
 * why guidance is stopped after each test.
 */
package studio.calvaro.hitchnav.tools.nav

import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.StandIn
import studio.calvaro.hitchnav.core.data.ActiveNavSessionRecord
import studio.calvaro.hitchnav.core.data.RigPreset
import studio.calvaro.hitchnav.core.data.RigProfile
import studio.calvaro.hitchnav.core.location.GpsFrame
import studio.calvaro.hitchnav.gpsFixAt
import studio.calvaro.hitchnav.gpsStartedWithoutMainActivity
import studio.calvaro.hitchnav.phoneOnWifi
import studio.calvaro.hitchnav.waitUntil

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    /**
     * Latitude to longitude of the start point; first and second are passed to previewRouteTo in
     * that order as the route origin.
     */
    private val alice = -23.6980 to 133.8807
    /**
     * Destination shared by most tests here; its coordinates reappear, longitude first, in the
     * expected routing request below.
     */
    private val tilmouthWell = NavWaypoint("tilmouth", "Tilmouth Well", latitude = -22.8130, longitude = 132.6010)

    @Before
    fun standIn() {
        // Runs before every test, including those that then reset StandIn with a host named.
        StandIn.ensureRunning()
    }

    /** Guidance left running would resume in later tests, as the user database outlives each. */
    @After
    fun stopGuidance() {
        (RuntimeEnvironment.getApplication() as HitchNavApp).navigationCoordinator.stopNavigation()
    }

    @Test
    fun routePreviewStartAndArrival() {
        StandIn.reset()
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        val nav = app.navigationCoordinator
        // Previewing does not finish inside this call: state only turns to isPreviewingRoutes once
        // candidates are ready, hence the waitUntil on the next line.
        nav.previewRouteTo(alice.first, alice.second, tilmouthWell, null)
        assertTrue(waitUntil { nav.state.value.isPreviewingRoutes })
        val preview = nav.state.value
        // Two candidate routes come back for this pair of points, and only the first is examined
        // below.
        assertEquals(2, preview.candidateRoutes.size)
        val route = preview.candidateRoutes.first()
        assertFalse(route.isOfflineFallback)
        // The routing path puts longitude before latitude with five decimals, as the OSRM
        // /route/v1/driving format does: 133.8807 becomes 133.88070 and -23.6980 becomes
        // -23.69800.
        assertTrue(StandIn.sawRequest("router.project-osrm.org", "/route/v1/driving/133.88070,-23.69800;132.60100,-22.81300"))
        // Road length is allowed 3 km either way, so anything from 160 to 166 km passes.
        assertEquals(163.0, route.totalDistanceKm, 3.0)
        assertEquals("arrive", route.steps.last().maneuverType)

        nav.confirmSelectedRoute()
        assertTrue(nav.state.value.isNavigating)
        // the phone's GPS fixes reach guidance through the app
        gpsStartedWithoutMainActivity(app)
        // This fix is the Jay Creek point used in a later test, partway along the roughly 163 km
        // route, so remaining distance must fall into 60 to 100 km.
        assertTrue(gpsFixAt(app, -23.2555, 133.2409, bearing = 305f, speedKmh = 90f))
        assertTrue(waitUntil { nav.state.value.remainingDistanceKm in 60.0..100.0 })
        // Two seconds of main-looper time pass before the arrival fix, so it is not delivered in
        // the same instant as the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // A slow fix on the destination itself; its result is not asserted, and arrival is judged
        // only by isNavigating turning false.
        gpsFixAt(app, tilmouthWell.latitude, tilmouthWell.longitude, bearing = 305f, speedKmh = 10f)
        assertTrue("arrival ends guidance", waitUntil { !nav.state.value.isNavigating })
    }

    @Test
    fun guidanceLeftRunningWhenTheAppClosedResumesOnTheFirstFix() {
        StandIn.reset()
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        // Stored stops as JSON, origin first; these names and coordinates are what the resumed
        // route is compared against.
        val stops = "[{\"id\":\"origin\",\"name\":\"Current location\",\"lat\":-23.698,\"lon\":133.8807}," +
            "{\"id\":\"tilmouth\",\"name\":\"Tilmouth Well\",\"lat\":-22.813,\"lon\":132.601}]"
        // Nothing is previewed or confirmed in this test, so guidance can only start from this
        // saved session once a fix arrives.
        app.userDatabase.saveActiveNavSession(ActiveNavSessionRecord("Tilmouth Well", -22.813, 132.601, stops))
        gpsStartedWithoutMainActivity(app)
        assertTrue(gpsFixAt(app, -23.2555, 133.2409))
        val nav = app.navigationCoordinator
        assertTrue(waitUntil { nav.state.value.isNavigating })
        // Resuming keeps the origin's name but moves it to the first fix (-23.698 becomes
        // -23.2555), and keeps the destination as stored.
        assertEquals(
            listOf(-23.2555 to "Current location", -22.813 to "Tilmouth Well"),
            nav.state.value.route!!.waypoints.map { it.latitude to it.name },
        )
    }

    @Test
    fun aWrongTurnKeepsTheStopsAheadAndAPassedStopLeavesTheStoredGuidance() {
        StandIn.reset()
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        val nav = app.navigationCoordinator
        val origin = NavWaypoint("origin", "Current location", latitude = alice.first, longitude = alice.second)
        val jayCreek = NavWaypoint("jay", "Jay Creek", latitude = -23.2555, longitude = 133.2409)
        // Origin at the start point, Jay Creek in between, Tilmouth Well last; the second argument
        // is the trip title.
        nav.previewMultiStopTrip(listOf(origin, jayCreek, tilmouthWell), "Tanami run", null)
        assertTrue(waitUntil { nav.state.value.isPreviewingRoutes })
        nav.confirmSelectedRoute()
        // a wrong turn before Jay Creek: the new way still goes through it
        val now = System.currentTimeMillis()
        // Five fixes at one off-line point, stamped 6000, 4500, 3000, 1500 and 0 ms before now, so
        // together they span six seconds ending at the present.
        for (i in 0..4) nav.onLocationUpdate(GpsFrame(-23.40, 133.52, 80.0, 90.0, timestamp = now - 6_000 + i * 1_500L))
        // A reroute is recognised by the new route starting at the off-route fix's latitude,
        // -23.40.
        assertTrue(waitUntil { nav.state.value.route?.waypoints?.first()?.latitude == -23.40 })
        // Waypoint 1, right after the new origin, is still the unvisited Jay Creek.
        assertEquals("Jay Creek", nav.state.value.route!!.waypoints[1].name)
        // past Jay Creek: a restart now resumes on to Tilmouth Well alone
        nav.onLocationUpdate(GpsFrame(-23.034, 132.921, 80.0, 305.0))
        // The store is read straight after the fix with no waiting, so the session must already be
        // rewritten when onLocationUpdate returns.
        val stored = JSONArray(app.userDatabase.loadActiveNavSession()!!.waypointsJson)
        // Jay Creek is gone from the stored stops, while the origin entry stays first.
        assertEquals(listOf("Current location", "Tilmouth Well"), (0 until stored.length()).map { stored.getJSONObject(it).getString("name") })
    }

    @Test
    fun routingServiceDownFallsBackToStraightLine() {
        // The routing host is named in this reset, and the preview that follows is built as an
        // offline fallback.
        StandIn.reset("router.project-osrm.org")
        val nav = (RuntimeEnvironment.getApplication() as HitchNavApp).navigationCoordinator
        nav.previewRouteTo(alice.first, alice.second, tilmouthWell, null)
        assertTrue(waitUntil { nav.state.value.isPreviewingRoutes })
        val route = nav.state.value.route!!
        assertTrue(route.isOfflineFallback)
        // With no road route the geometry is DIRECT_BEARING rather than ROAD; the queued-route
        // test below watches this mode change.
        assertEquals(RouteGeometryMode.DIRECT_BEARING, route.geometryMode)
    }

    @Test
    fun placeSearchFindsTheTownAndFallsBackWhenTheWorkerIsDown() = runBlocking {
        StandIn.reset()
        // Default search mode; the first result gives the town as title and state with postcode as
        // subtitle.
        val longreach = PlaceSearchClient.searchAustralia("Longreach").first()
        assertEquals("Longreach" to "QLD 4730", longreach.title to longreach.subtitle)
        // With the place-search host named in the reset, the next search must show a request to
        // photon.komoot.io instead.
        StandIn.reset("places-api.example")
        // Apart from the reset, mode = "submit" is the only change from the first call; only the
        // first result's latitude is checked, to within 1e-6.
        val fallback = PlaceSearchClient.searchAustralia("Longreach", mode = "submit").first()
        assertEquals(-23.442, fallback.latitude, 1e-6)
        assertTrue(StandIn.sawRequest("photon.komoot.io", "/api/"))
    }

    @Test
    fun fixesFarOffTheRouteTriggerAReroute() {
        StandIn.reset()
        val nav = (RuntimeEnvironment.getApplication() as HitchNavApp).navigationCoordinator
        nav.previewRouteTo(alice.first, alice.second, tilmouthWell, null)
        assertTrue(waitUntil { nav.state.value.isPreviewingRoutes })
        nav.confirmSelectedRoute()
        // a wrong turn: five fixes some km east of the line over six seconds
        val now = System.currentTimeMillis()
        for (i in 0..4) nav.onLocationUpdate(GpsFrame(-23.40, 133.52, 80.0, 90.0, timestamp = now - 6_000 + i * 1_500L))
        assertTrue(waitUntil { nav.state.value.route?.waypoints?.first()?.latitude == -23.40 })
        assertEquals("Tilmouth Well", nav.state.value.route!!.waypoints.last().name)
        // Once the route has been rebuilt from the fix, the off-route flag is cleared.
        assertFalse(nav.state.value.isOffRoute)
    }

    @Test
    fun turnPromptsAreSpokenAsTheWaypointNears() {
        StandIn.reset()
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        val nav = app.navigationCoordinator
        val aileron = NavWaypoint("aileron", "Aileron", latitude = -22.6450, longitude = 133.3480)
        val tiTree = NavWaypoint("titree", "Ti Tree", latitude = -22.1331, longitude = 133.4170)
        // Alice Springs, Aileron, Ti Tree: Aileron is the intermediate stop where the route turns.
        nav.previewMultiStopTrip(listOf(NavWaypoint("alice", "Alice Springs", latitude = alice.first, longitude = alice.second), aileron, tiTree), "Up the Stuart", null)
        assertTrue(waitUntil { nav.state.value.isPreviewingRoutes })
        nav.confirmSelectedRoute()
        // closing in on Aileron along the first leg, where the route turns: 300 m, then 50 m out
        val legMeters = FloatArray(1).also { android.location.Location.distanceBetween(alice.first, alice.second, aileron.latitude, aileron.longitude, it) }[0]
        for (metersOut in listOf(300.0, 50.0)) {
            // Fraction of the leg to step back from Aileron; for example, on a 150 000 m leg, 300
            // m gives back = 0.002.
            val back = metersOut / legMeters
            // Linear interpolation in latitude and longitude from Aileron toward Alice Springs, so
            // each fix sits about metersOut short of the stop.
            nav.onLocationUpdate(GpsFrame(aileron.latitude + (alice.first - aileron.latitude) * back, aileron.longitude + (alice.second - aileron.longitude) * back, 100.0, 330.0))
        }
        // Gathers the utterance speaking now, the last one spoken and those still queued, so a
        // prompt counts whatever stage it has reached.
        val spoken = app.speechQueue.state.value.let { listOfNotNull(it.activeUtterance, it.lastSpokenUtterance) + it.queuedUtterances }.map { it.originalText }
        // One prompt must warn ahead ("In ..." containing "Turn") and another must start with the
        // turn itself; the list is printed if either check fails.
        assertTrue(spoken.toString(), spoken.any { it.startsWith("In ") && "Turn" in it })
        assertTrue(spoken.toString(), spoken.any { it.startsWith("Turn") })
    }

    @Test
    fun queuedRoadRouteTakesOverOnceSignalHolds() = runBlocking {
        // no routing service: guidance starts on the straight line and the road route is queued
        StandIn.reset("router.project-osrm.org")
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        val nav = app.navigationCoordinator
        nav.previewRouteTo(alice.first, alice.second, tilmouthWell, null)
        assertTrue(waitUntil { nav.state.value.isPreviewingRoutes })
        nav.confirmSelectedRoute()
        // Built by hand on the app's coordinator, offline map manager and speech queue, so it acts
        // on the guidance confirmed above.
        val queue = PendingSignalNavQueue(app, nav, app.offlineMapManager, app.speechQueue)
        // Job keyed by the confirmed route's id and aimed at Tilmouth Well.
        queue.arm(PendingSignalJob(PendingSignalMode.CASE_A_ROUTE_AND_MAP, nav.state.value.route!!.id, "Tilmouth Well",
            tilmouthWell, listOf(tilmouthWell), createdAtMs = System.currentTimeMillis()))
        val rig = RigProfile.defaultForPreset(RigPreset.CARAVAN_4WD)
        val t = System.currentTimeMillis()
        // First poll at time t, while the routing host is still down.
        queue.pollConnectivityAndExecuteIfReady(alice.first, alice.second, rig, t)
        // signal comes back, and must hold for four seconds before the upgrade runs
        StandIn.reset()
        phoneOnWifi(app)
        // Signal is first seen at t + 1000; by t + 3000 it has held only 2000 ms, short of four
        // seconds, so the straight line stays.
        queue.pollConnectivityAndExecuteIfReady(alice.first, alice.second, rig, t + 1_000)
        queue.pollConnectivityAndExecuteIfReady(alice.first, alice.second, rig, t + 3_000)
        assertEquals(RouteGeometryMode.DIRECT_BEARING, nav.state.value.route!!.geometryMode)
        // By t + 5500 signal has held 4500 ms since t + 1000, so the upgrade runs: the route
        // becomes ROAD and guidance carries on.
        queue.pollConnectivityAndExecuteIfReady(alice.first, alice.second, rig, t + 5_500)
        assertEquals(RouteGeometryMode.ROAD, nav.state.value.route!!.geometryMode)
        assertTrue(nav.state.value.isNavigating)
    }
}
