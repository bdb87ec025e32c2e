/*
 * Checks the storm tracker and radar screens against the app's weather risk coordinator under
 * Robolectric. Each test sets up StandIn and Wi-Fi, then places the camp with updateDrivingContext
 * before anything is refreshed. The tracker test moves the camp and refreshes again, showing that
 * the warning and cell lists follow position. The radar test waits for a refresh to list coverage
 * sites before it opens the map. Assertions use visible text, a request StandIn saw and an image
 * source on the MapLibre style.
 */
package studio.calvaro.hitchnav.tools.weather

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import java.time.Duration
import androidx.activity.compose.setContent
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.ImageSource
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.StandIn
import studio.calvaro.hitchnav.closeHostedScreens
import studio.calvaro.hitchnav.hosted
import studio.calvaro.hitchnav.phoneOnWifi
import studio.calvaro.hitchnav.screenTexts
import studio.calvaro.hitchnav.tapText
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.waitUntil

@RunWith(RobolectricTestRunner::class)
class StormTrackerTest {
    @After
    fun closeScreens() = closeHostedScreens()

    private val app = RuntimeEnvironment.getApplication() as HitchNavApp

    @Test
    fun warningsAndCellsFollowTheCamp() {
        StandIn.ensureRunning()
        StandIn.reset()
        phoneOnWifi(app)
        val weather = app.weatherRiskCoordinator
        // camped near Narromine, inside the Central West severe thunderstorm warning
        weather.updateDrivingContext(-32.5, 148.0, headingDeg = null, speedKmh = 0.0, route = null, rigProfile = null)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().hosted()
        activity.setContent { HitchNavTheme { StormTrackerScreen(coordinator = weather, onBack = {}) } }
        // The tap is only made once the Refresh label is on screen.
        assertTrue(waitUntil { "Refresh" in screenTexts(activity) })
        tapText(activity, "Refresh")
        assertTrue(waitUntil { "Severe thunderstorms over the Central West" in screenTexts(activity) })
        // This is checked without waiting, because it is expected to be present as soon as the
        // warning appears.
        assertTrue("No tracked severe storm cells heading toward camp in the next 45 minutes." in screenTexts(activity))

        // moved up to the Darling, on the tracked cell's 30-minute path and outside the warning area
        weather.updateDrivingContext(-30.6, 146.8, headingDeg = null, speedKmh = 0.0, route = null, rigProfile = null)
        // The Refresh label is waited for again before tapping, so the lists redraw for the new
        // camp.
        assertTrue(waitUntil { "Refresh" in screenTexts(activity) })
        tapText(activity, "Refresh")
        assertTrue(waitUntil { "SEVERE cell · Projected +30 min" in screenTexts(activity) })
        // The warning disappears at the new position.
        assertTrue("Severe thunderstorms over the Central West" !in screenTexts(activity))
    }

    @Test
    fun radarFramesAroundTheCampLoadAndPlayThrough() {
        StandIn.ensureRunning()
        StandIn.reset()
        phoneOnWifi(app)
        val weather = app.weatherRiskCoordinator
        // camped at Bourke, 90 km from the Brewarrina radar
        weather.updateDrivingContext(-30.09, 145.94, headingDeg = null, speedKmh = 0.0, route = null, rigProfile = null)
        // Refreshes straight through the coordinator, then waits for coverage sites, so the radar
        // screen opens with a site already known.
        weather.refreshNow()
        assertTrue(waitUntil { weather.state.value.stormsSnapshot?.coverageSites?.isNotEmpty() == true })
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().hosted()
        activity.setContent { HitchNavTheme { StormRadarMapScreen(coordinator = weather, isDuskMode = false, onBack = {}) } }
        // The screen first shows the last of three frames.
        assertTrue(waitUntil { "Frame 3 of 3" in screenTexts(activity) })
        // The frame request goes to the weather host for site IDR933.
        assertTrue(StandIn.sawRequest("weather-api.example", "/api/weather/radar-frame/IDR933/202612180250"))
        // Depth-first search of the view tree that returns the first MapView found, or null.
        fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var map: MapLibreMap? = null
        find(activity.window.decorView)!!.getMapAsync { map = it }
        // The image source whose id ends in -0 must hold an image once the style has loaded.
        assertTrue(waitUntil { map?.style?.getSourceAs<ImageSource>("hitchnav-standalone-radar-img-src-0")?.image != null })
        // playback moves on through the frames
        assertTrue(waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); "Frame 1 of 3" in screenTexts(activity) })
        // Pausing switches the button's label to Play.
        tapText(activity, "Pause")
        assertTrue("Play" in screenTexts(activity))
    }
}
