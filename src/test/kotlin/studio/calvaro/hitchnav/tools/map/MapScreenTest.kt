/*
 * Robolectric tests of MapScreen in explore, navigate and free-drive modes, each composed by host
 * with the app's repositories and with callbacks chosen by mode. mapIn finds the MapLibre map
 * inside the composed views and waits until its style has loaded; source then reads the GeoJSON of
 * one style source. Tests drive the screen with GPS fixes, taps, commands emitted on the voice
 * flow, calls on the shared navigationCoordinator and layer toggles on coordinator. They then
 * check map sources, layers and camera, the texts on screen, and what the POI repository, offline
 * map manager or StandIn has stored. Navigation tests stop navigation before and after, since the
 * coordinator lives on the app object.
 */
package studio.calvaro.hitchnav.tools.map

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.StandIn
import studio.calvaro.hitchnav.closeHostedScreens
import studio.calvaro.hitchnav.core.data.FreshnessLevel
import studio.calvaro.hitchnav.core.data.MapBounds
import studio.calvaro.hitchnav.core.data.MapLayerKind
import studio.calvaro.hitchnav.core.data.OfflineMapDownloadManager
import studio.calvaro.hitchnav.core.data.OfflineRegionDownloadState
import studio.calvaro.hitchnav.core.data.OfflineRegionKind
import studio.calvaro.hitchnav.core.dialogue.MapVoiceCommand
import studio.calvaro.hitchnav.core.guardian.ActiveSpeedLimitState
import studio.calvaro.hitchnav.core.location.FreeDriveRecordingState
import studio.calvaro.hitchnav.core.voice.WakeWordUiState
import studio.calvaro.hitchnav.core.data.TouringSettings
import studio.calvaro.hitchnav.gpsFixAt
import studio.calvaro.hitchnav.gpsStartedWithoutMainActivity
import studio.calvaro.hitchnav.hosted
import studio.calvaro.hitchnav.phoneOnWifi
import studio.calvaro.hitchnav.screenTexts
import studio.calvaro.hitchnav.tapText
import studio.calvaro.hitchnav.tools.nav.NavWaypoint
import studio.calvaro.hitchnav.tools.nav.RecentSearchStore
import studio.calvaro.hitchnav.tools.nav.RouteGeometryMode
import studio.calvaro.hitchnav.tools.nav.SignalRestoreUiSnapshot
import studio.calvaro.hitchnav.typeInto
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.ui.theme.HitchThemeMode
import studio.calvaro.hitchnav.waitUntil

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class MapScreenTest {
    @After
    fun closeScreens() = closeHostedScreens()

    /**
     * MapScreen is given these repositories and managers directly, so the tests can inspect the
     * same objects for stored results.
     */
    private val app = RuntimeEnvironment.getApplication() as HitchNavApp
    /**
     * The same coordinator is passed into MapScreen, so a direct toggleLayer call in a test
     * reaches the map the screen draws.
     */
    private val coordinator = MapVoiceCommandCoordinator(app.mapPoiRepository, app.offlineMapManager)
    /**
     * Voice commands reach MapScreen through this flow, and its extra buffer lets tryEmit queue up
     * to four commands for a subscribed collector instead of failing while an earlier one is still
     * being handled.
     */
    private val voice = MutableSharedFlow<MapVoiceCommand>(extraBufferCapacity = 4)

    /** MapScreen as ScreenRouter joins it for [mode]. */
    private fun host(mode: MapDisplayMode, touring: TouringSettings = TouringSettings(), theme: State<HitchThemeMode> = mutableStateOf(HitchThemeMode.SUNLIT)): Activity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().hosted()
        // Only free drive receives the speed limit and road context probes, a recording state with
        // isRecording set, and a non-null recording callback; the other modes get null for those
        // parameters.
        val freeDrive = mode == MapDisplayMode.FREE_DRIVE
        activity.setContent {
            // theme is read inside the composition, so when a test writes a new value the screen
            // recomposes with that theme.
            HitchNavTheme(theme.value) {
                MapScreen(
                    app.locationRepository, app.weatherRiskCoordinator, {}, app.garageRepository, app.mapPoiRepository,
                    app.offlineMapManager, coordinator, voice, app.appDatabase, { _, _ -> "" }, app.coverageOverlayStore,
                    app.navigationCoordinator.takeIf { mode == MapDisplayMode.NAVIGATE }, null,
                    if (freeDrive) ({ lat, lon, heading -> app.navigationCoordinator.probeFreeDriveSpeedLimitKmh(lat, lon, heading) }) else null,
                    if (freeDrive) ({ lat, lon, heading -> app.navigationCoordinator.probeFreeDriveRoadContext(lat, lon, heading) }) else null,
                    app.tracerRepository, mode, freeDrive, false, FreeDriveRecordingState(isRecording = freeDrive), ({}).takeIf { freeDrive },
                    ActiveSpeedLimitState(), null, null, null, null, null,
                    {}, {}, {}, {}, {}, false, mode == MapDisplayMode.NAVIGATE, null, false, touring,
                    app.campsStopsRepository, app.fuelRepository, app.discountRuleRepository, null, WakeWordUiState(), null,
                    SignalRestoreUiSnapshot(), {}, {}, {}, {}, {}, {},
                )
            }
        }
        return activity
    }

    /**
     * Returns the first MapView found in the view tree once its map has a loaded style, because
     * style sources and layers are only readable from that point.
     */
    private fun mapIn(activity: Activity): MapLibreMap {
        // Searches depth first: a MapView is returned as it is, and a ViewGroup yields the first
        // MapView found among its children.
        fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var map: MapLibreMap? = null
        // The search runs inside the poll because the MapView may not exist yet, and map is only
        // set later by the getMapAsync callback.
        assertTrue(waitUntil { find(activity.window.decorView)?.getMapAsync { map = it }; map?.style != null })
        return map!!
    }

    /**
     * Both the style and the source are asserted non-null, so an unknown source id fails the test
     * at once.
     */
    private fun source(map: MapLibreMap, id: String) = map.style!!.getSourceAs<GeoJsonSource>(id)!!.geoJson

    /**
     * The freshness pill has to show the EXPIRED badge for data that was never updated, before the
     * freshness sheet is opened.
     */
    @Test
    fun theFreshnessPillWarnsOfNeverUpdatedDataBeforeItsSheetIsOpened() {
        val activity = host(MapDisplayMode.EXPLORE_MAP)
        assertTrue(waitUntil { FreshnessLevel.EXPIRED.compactBadge in screenTexts(activity) })
    }

    @Test
    fun duskModeGivesTheBaseMapItsNightStyleWhereTheMapLooked() {
        val theme = mutableStateOf(HitchThemeMode.SUNLIT)
        val activity = host(MapDisplayMode.EXPLORE_MAP, theme = theme)
        // Moving the camera first lets the test check afterwards that switching the style keeps
        // the camera where it was.
        mapIn(activity).moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(-31.50, 145.84), 9.0))
        theme.value = HitchThemeMode.DUSK
        // In dusk mode the style must become the asset that resolveStyleAsset returns for true.
        assertTrue(waitUntil { mapIn(activity).style?.uri == MapStyleAndPuckBinder.resolveStyleAsset(true) })
        // The latitude has to match to within 1e-9, so the style swap must not move the camera at
        // all.
        assertEquals(-31.50, mapIn(activity).cameraPosition.target.latitude, 1e-9)
    }

    @Test
    fun theFuelLayerShowsTheSeededStationsInViewAndTogglesOff() {
        gpsStartedWithoutMainActivity(app)
        gpsFixAt(app, -31.497, 145.84) // Cobar
        val map = mapIn(host(MapDisplayMode.EXPLORE_MAP))
        val fuel = MapPoiLayersBinder.sourceId(MapLayerKind.FUEL)
        // Stations are found by the FUEL layer property in the source's GeoJSON, which is filled
        // once the fix and the camera bring them into view.
        assertTrue(waitUntil { source(map, fuel).contains("\"layer\":\"FUEL\"") })
        // voice asks for a closer look; the reload follows the camera
        voice.tryEmit(MapVoiceCommand.ZoomIn(1, steps = 4.0))
        // The zoom is compared exactly, so the command's four steps have to land the camera on
        // 17.5 with no rounding.
        assertTrue(waitUntil { map.cameraPosition.zoom == 17.5 })
        coordinator.toggleLayer(MapLayerKind.FUEL)
        assertTrue(
            waitUntil {
                // Toggling off has to clear the fuel features from the source and also hide the
                // fuel layer by setting its visibility to none.
                !source(map, fuel).contains("\"layer\":\"FUEL\"") &&
                    map.style!!.getLayer(MapPoiLayersBinder.layerId(MapLayerKind.FUEL))!!.properties["visibility"] == "none"
            },
        )
    }

    @Test
    fun theMapClosesInOnTheFirstFixSoATownsPlaceCanBeTapped() {
        gpsStartedWithoutMainActivity(app)
        gpsFixAt(app, -31.497, 145.84) // Cobar
        val activity = host(MapDisplayMode.EXPLORE_MAP)
        val map = mapIn(activity)
        // performClick is retried until it hits something, because the camera is still closing in
        // on the fix when the map first loads.
        assertTrue(waitUntil { map.performClick(LatLng(-31.499, 145.842)) })
        assertTrue(waitUntil { "BP Cobar" in screenTexts(activity) })
    }

    @Test
    fun aPinAddedAtTheMapCentreIsStoredAndShown() {
        val activity = host(MapDisplayMode.EXPLORE_MAP)
        val map = mapIn(activity)
        // A pin is dropped at the map centre, so the stored pin can be looked up around the camera
        // target.
        tapText(activity, "Add pin")
        typeInto(activity, "Pin title", "Bore camp")
        tapText(activity, "Place on map")
        tapText(activity, "Drop pin here")
        val camps = MapPoiLayersBinder.sourceId(MapLayerKind.CAMPS)
        assertTrue(waitUntil { source(map, camps).contains("Bore camp") })
        val centre = map.cameraPosition.target
        val stored = runBlocking {
            // Queries a box 0.01 degrees on each side of the centre, so the pin dropped at the
            // centre is inside it.
            app.mapPoiRepository.queryLayersInBounds(setOf(MapLayerKind.CAMPS), MapBounds(centre.latitude - 0.01, centre.longitude - 0.01, centre.latitude + 0.01, centre.longitude + 0.01))
        }
        assertTrue(stored[MapLayerKind.CAMPS].orEmpty().any { it.title == "Bore camp" })
        assertTrue("Bore camp" in screenTexts(activity))
    }

    @Test
    fun aHazardPinCanBeMoved() {
        val activity = host(MapDisplayMode.EXPLORE_MAP)
        val map = mapIn(activity)
        tapText(activity, "Add pin")
        tapText(activity, "Hazard")
        typeInto(activity, "Pin title", "Washout")
        tapText(activity, "Place on map")
        tapText(activity, "Drop pin here")
        assertTrue(waitUntil { "Washout" in screenTexts(activity) })
        tapText(activity, "Move pin")
        // The new position is 0.01 degrees north of the current centre, and moving the camera
        // there makes the next drop land at that point.
        val moved = LatLng(map.cameraPosition.target!!.latitude + 0.01, map.cameraPosition.target!!.longitude)
        map.moveCamera(CameraUpdateFactory.newLatLng(moved))
        tapText(activity, "Drop pin here")
        // The box is only 0.001 degrees on each side of the new point, so the pin's old position,
        // 0.01 degrees south, lies outside it and cannot match.
        val bounds = MapBounds(moved.latitude - 0.001, moved.longitude - 0.001, moved.latitude + 0.001, moved.longitude + 0.001)
        // Runs the repository query on every poll, because the move is stored some time after the
        // tap.
        assertTrue(waitUntil { runBlocking { app.mapPoiRepository.queryLayersInBounds(setOf(MapLayerKind.HAZARDS), bounds) }[MapLayerKind.HAZARDS].orEmpty().any { it.title == "Washout" } })
    }

    @Test
    fun aPreviewedRouteIsDrawnAndStartsOnWifi() {
        StandIn.ensureRunning()
        StandIn.reset()
        phoneOnWifi(app)
        val nav = app.navigationCoordinator
        // Stops any navigation left on the shared coordinator by an earlier test before the screen
        // is composed.
        nav.stopNavigation()
        val activity = host(MapDisplayMode.NAVIGATE)
        val map = mapIn(activity)
        nav.previewRouteTo(-23.6980, 133.8807, NavWaypoint("tilmouth", "Tilmouth Well", latitude = -22.8130, longitude = 132.6010), null)
        // The route is drawn once the nav route source holds a LineString.
        assertTrue(waitUntil { source(map, "hitchnav-nav-route-src").contains("LineString") })
        tapText(activity, "Start navigation")
        assertTrue(waitUntil { nav.state.value.isNavigating })
        // on Wi-Fi the route corridor's maps download, and once the whole corridor is in, the map
        // says so and the download's banner ends
        assertTrue(waitUntil { "Map ready" in screenTexts(activity) })
        // Once "Map ready" is shown, the offline manager must have no status banner left.
        assertNull(app.offlineMapManager.snapshot.value.statusBanner)
        nav.stopNavigation()
    }

    @Test
    fun fuelAndACampAheadAreAdvisedWhileNavigating() {
        StandIn.ensureRunning()
        StandIn.reset()
        phoneOnWifi(app)
        // Seeds the database if it is empty, so the servos along the route exist.
        runBlocking { app.appDatabase.seedIfNeeded() }
        val nav = app.navigationCoordinator
        nav.stopNavigation()
        // the driver stops driving at midnight, so any hour of the day is past it
        val activity = host(MapDisplayMode.NAVIGATE, TouringSettings(stopDrivingByMinutesFromMidnight = 0))
        // Nyngan to Cobar: the seeded servos at both ends lie on the way
        nav.previewRouteTo(-31.5630, 147.1920, NavWaypoint("cobar", "Cobar", latitude = -31.4980, longitude = 145.8400), null)
        // Start navigation is tapped only once the preview is up, so the button is on screen by
        // then.
        assertTrue(waitUntil { nav.state.value.isPreviewingRoutes })
        tapText(activity, "Start navigation")
        assertTrue(waitUntil { screenTexts(activity).any { it.startsWith("Cheapest fuel on the way: ") } })
        assertTrue(waitUntil { screenTexts(activity).any { it.startsWith("It's already past your") } })
        nav.stopNavigation()
    }

    @Test
    fun inFreeDriveTheMapShowsTheProbedSpeedLimit() {
        StandIn.ensureRunning()
        StandIn.reset()
        val activity = host(MapDisplayMode.FREE_DRIVE)
        gpsStartedWithoutMainActivity(app)
        assertTrue(gpsFixAt(app, -23.6980, 133.8807, bearing = 305f, speedKmh = 80f))
        // The pattern must match the whole text with any number of digits, so the check does not
        // depend on which limit is probed.
        assertTrue(waitUntil { screenTexts(activity).any { Regex("Speed limit \\d+ km/h").matches(it) } })
    }

    @Test
    fun aPlaceFoundInTheNavigatorIsPreviewedAndKeptAsARecentChoice() {
        StandIn.ensureRunning()
        StandIn.reset()
        val nav = app.navigationCoordinator
        nav.stopNavigation()
        gpsStartedWithoutMainActivity(app)
        assertTrue(gpsFixAt(app, -23.6980, 133.8807)) // Alice Springs
        val activity = host(MapDisplayMode.NAVIGATE)
        typeInto(activity, "Where to?", "Longreach")
        tapText(activity, "Longreach, QLD 4730")
        assertTrue(waitUntil { nav.state.value.isPreviewingRoutes })
        // The last waypoint carries the full label that was tapped, not the typed query.
        assertEquals("Longreach, QLD 4730", nav.state.value.route!!.waypoints.last().name)
        // The recent entry is stored under the short title and found by the lower-case prefix
        // "long".
        assertEquals(listOf("Longreach"), RecentSearchStore.queryMatching(app, "long").map { it.title })
        nav.stopNavigation()
    }

    @Test
    fun aRoutePreviewedWithoutSignalStartsOnTheStraightLineWhenAsked() {
        // no signal and no routing service: the straight-line route is parked until the driver starts it
        StandIn.ensureRunning()
        StandIn.reset("router.project-osrm.org")
        val nav = app.navigationCoordinator
        nav.stopNavigation()
        val activity = host(MapDisplayMode.NAVIGATE)
        nav.previewRouteTo(-23.6980, 133.8807, NavWaypoint("tilmouth", "Tilmouth Well", latitude = -22.8130, longitude = 132.6010), null)
        assertTrue(waitUntil { nav.state.value.isPreviewingRoutes })
        tapText(activity, "Start navigation")
        // Start now accepts starting without a routed path, which leaves the route in
        // DIRECT_BEARING mode.
        tapText(activity, "Start now")
        assertTrue(waitUntil { nav.state.value.isNavigating })
        assertEquals(RouteGeometryMode.DIRECT_BEARING, nav.state.value.route!!.geometryMode)
        // the screen stays on while guidance runs
        fun keptOn(v: View): Boolean = v.keepScreenOn || (v as? ViewGroup)?.let { g -> (0 until g.childCount).any { keptOn(g.getChildAt(it)) } } == true
        assertTrue(waitUntil { keptOn(activity.window.decorView) })
        nav.stopNavigation()
        // The non-empty texts check shows that the screen is still composed, so the missing flag
        // is not just an empty window.
        assertTrue(waitUntil { screenTexts(activity).isNotEmpty() && !keptOn(activity.window.decorView) })
    }

    @Test
    fun anOfflinePackDownloadedFromTheSheetIsListedAndKeptOnTheNextStart() {
        phoneOnWifi(app)
        val activity = host(MapDisplayMode.EXPLORE_MAP)
        mapIn(activity)
        tapText(activity, "Offline maps")
        assertTrue(waitUntil { "Offline Map Packs" in screenTexts(activity) })
        tapText(activity, "DOWNLOAD")
        // The download is complete once any region in the manager's snapshot reaches COMPLETED.
        assertTrue(waitUntil { app.offlineMapManager.snapshot.value.regions.any { it.state == OfflineRegionDownloadState.COMPLETED } })
        assertTrue(waitUntil { "UPDATE" in screenTexts(activity) })
        // the sheet counts the saved pack at once
        fun savedPacks() = screenTexts(activity).let { it[it.indexOf("SAVED PACKS") + 1] }
        assertTrue(waitUntil { savedPacks() == "1" })
        // on the next start the stored pack is listed under its own state's row again
        val pack = app.offlineMapManager.snapshot.value.regions
            .first { it.region.kind == OfflineRegionKind.STATE && it.state == OfflineRegionDownloadState.COMPLETED }.region.id
        // A new manager over the same app and database is built and refreshed, as happens on the
        // next start of the app.
        val restarted = OfflineMapDownloadManager(app, app.appDatabase).apply { refreshCatalogAndRegions() }
        assertTrue(waitUntil { restarted.snapshot.value.regions.any { it.region.id == pack && it.state == OfflineRegionDownloadState.COMPLETED } })
    }

    @Test
    fun anExplorePubIsStampedAndItsInfoEditedForOtherTravellers() {
        StandIn.ensureRunning()
        StandIn.reset()
        gpsStartedWithoutMainActivity(app)
        gpsFixAt(app, -31.497, 145.84) // Cobar
        // The pubs layer is enabled before the screen is composed, so the first map load already
        // includes pubs.
        PortalExplorePoiStore.enableLayer(PortalExploreLayer.PUBS)
        val activity = host(MapDisplayMode.EXPLORE_MAP)
        val map = mapIn(activity)
        // close in on the Great Western Hotel, clear of the truck stop and the bakery up the street
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(-31.497, 145.84), 17.0))
        assertTrue(waitUntil { map.performClick(LatLng(-31.497, 145.84)) })
        assertTrue(waitUntil { "Great Western Hotel" in screenTexts(activity) && "Traveller stamps" in screenTexts(activity) })
        typeInto(activity, "Tip with your stamp (optional)", "Schnitzel the size of the plate")
        tapText(activity, "Great counter meal")
        // The stamp's count rises to 1 on its button once the stamp has been recorded.
        assertTrue(waitUntil { "Great counter meal · 1" in screenTexts(activity) })
        // The tip text has to reach the first stamp record that StandIn stored, not only the
        // screen.
        assertEquals("Schnitzel the size of the plate", StandIn.stored("portal-api.example", "stamps").getJSONObject(0).getString("tipText"))
        tapText(activity, "Edit info")
        typeInto(activity, "Phone", "02 6836 2010")
        tapText(activity, "Save")
        // the editor closes once the save is done, and the card shows the new number
        assertTrue(waitUntil { screenTexts(activity).let { "Edit Great Western Hotel" !in it && "02 6836 2010" in it } })
        // The new phone number has to be the phone field of the first edit record that StandIn
        // stored.
        assertEquals("02 6836 2010", StandIn.stored("portal-api.example", "edits").getJSONObject(0).getString("phone"))
    }
}
