/*
 * Renders CampsStopsScreen around a GPS fix near Cobar and checks that tapping Free Stay and
 * Toilets narrows the list to one stop, which can then be added to a trip; a second test checks
 * one legend icon mapping. Before composing, the first test seeds the database, removes every
 * garage vehicle and starts GPS at the fix, because the screen reads location and garage state
 * from the app's repositories. Screen content is found through screenTexts and tapText, and
 * waitUntil covers loads that finish after composition.
 */
package studio.calvaro.hitchnav.tools.camps

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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
import org.robolectric.annotation.Config
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.closeHostedScreens
import studio.calvaro.hitchnav.core.data.CampFeePreferences
import studio.calvaro.hitchnav.gpsFixAt
import studio.calvaro.hitchnav.gpsStartedWithoutMainActivity
import studio.calvaro.hitchnav.hosted
import studio.calvaro.hitchnav.screenTexts
import studio.calvaro.hitchnav.tapText
import studio.calvaro.hitchnav.tools.coverage.CoverageOverlayStore
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.waitUntil

/**
 * The tall 411 by 1600 dp screen gives the list room to show its rows, so screenTexts can find
 * stops further down.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class CampsStopsTest {
    @After
    fun closeScreens() = closeHostedScreens()

    private val app = RuntimeEnvironment.getApplication() as HitchNavApp

    @Test
    fun campsNearCobarFilteredToFreeOnesWithToilets() {
        // Seeding puts the bundled camps and rest areas in place before the screen asks for stops.
        runBlocking { app.appDatabase.seedIfNeeded() }
        // no rig in the garage, whose user database outlives each test, to shorten the list
        app.garageRepository.state.value.vehicles.forEach { app.garageRepository.deleteVehicle(it.id) }
        // GPS is started here without the main activity, and gpsFixAt then reports whether a fix
        // at the given point arrived.
        gpsStartedWithoutMainActivity(app)
        assertTrue(gpsFixAt(app, -31.4990, 145.8400))
        // Names passed to onPlanTripToStop collect here, so the test can check what "Add to trip"
        // sent.
        val planned = mutableListOf<String>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().hosted()
        activity.setContent {
            HitchNavTheme {
                CampsStopsScreen(
                    campsStopsRepository = app.campsStopsRepository,
                    locationRepository = app.locationRepository,
                    garageRepository = app.garageRepository,
                    coverageOverlayStore = CoverageOverlayStore(app),
                    freeDriveTripRepository = app.freeDriveTripRepository,
                    ftaTvRepository = app.ftaTvRepository,
                    // paid stays allowed, so the filters are what narrows the list
                    campFeePreferences = CampFeePreferences(allowPaid = true),
                    onOpenAntennaForSpot = null,
                    onPreviewRoute = {},
                    onNavigateToCampsStop = { _, _, _ -> },
                    onPlanTripToStop = { planned += it.name },
                    onBack = {},
                )
            }
        }
        // (the data-layer test renames this camp in the app's database, which outlives each test)
        fun grenfellShown() = screenTexts(activity).any { it.startsWith("Mount Grenfell") }
        // The list fills after composition, so the first expected row is polled for.
        assertTrue(waitUntil { grenfellShown() })
        assertTrue("Drummond Park Rest Area" in screenTexts(activity))

        tapText(activity, "Free Stay")
        tapText(activity, "Toilets")
        // With both filters on, the count line reads "1 stop".
        assertTrue(waitUntil { "1 stop" in screenTexts(activity) })
        // Mount Grenfell is dropped by the filters even though it was shown at first.
        assertFalse(grenfellShown())

        tapText(activity, "Drummond Park Rest Area")
        tapText(activity, "Add to trip")
        // Exactly one stop was planned, and it was the one tapped.
        assertEquals(listOf("Drummond Park Rest Area"), planned)
    }

    @Test
    fun aNoOvernightStopShowsTheLegendsNoOvernightIconNotTheMaxStayOne() {
        // Legend entries in the stay-rules group are mapped by label to icon; getValue throws if
        // the "No Overnight Stay" label is missing.
        val legend = AmenityIconKeyCatalog.ALL_ITEMS.filter { it.group == "Stay Rules & Parking" }.associate { it.label to it.iconRes }
        // NO_OVERNIGHT must draw the same icon the legend shows for "No Overnight Stay".
        assertEquals(legend.getValue("No Overnight Stay"), RvAmenity.NO_OVERNIGHT.drawableRes())
    }
}
