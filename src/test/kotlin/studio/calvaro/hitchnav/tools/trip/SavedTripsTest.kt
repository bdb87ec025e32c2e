/*
 * Exercises the saved-trips and trip-planner screens under Robolectric, together with the user
 * database they both read and write. The first test seeds a trip directly and shows it in
 * SavedTripsScreen. It then round-trips that trip through an export file and an import, each
 * chosen by answering the file-picker result. The second test builds a trip with
 * tripPlannerRepository, then reorders, starts, saves, reloads and deletes it. The last test
 * checks planner rules with no screen at all. Each screen test first deletes every stored planned
 * trip, and screens are driven and checked purely by visible text.
 */
package studio.calvaro.hitchnav.tools.trip

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
import studio.calvaro.hitchnav.core.data.RouteBriefingMode
import studio.calvaro.hitchnav.core.sync.RigPairSyncClient
import studio.calvaro.hitchnav.hosted
import studio.calvaro.hitchnav.screenTexts
import studio.calvaro.hitchnav.tapText
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.waitUntil

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class SavedTripsTest {
    @After
    fun closeScreens() = closeHostedScreens()

    private val app = RuntimeEnvironment.getApplication() as HitchNavApp

    @Test
    fun aSavedTripIsListedStartedAndDeleted() {
        runBlocking {
            // Emptying the table first means the "2 stops" summary below can only come from the
            // trip seeded next.
            app.userDatabase.loadPlannedTrips().forEach { app.userDatabase.deletePlannedTrip(it.id) }
            app.userDatabase.savePlannedTrip(
                "loop", "Outback loop",
                """[{"name":"Cobar","latitude":-31.4958,"longitude":145.8389},{"name":"Bourke","latitude":-30.09,"longitude":145.938}]""",
            )
        }
        // Filled by the start callback with the stop names and the source string.
        var started: Pair<List<String>, String>? = null
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().hosted()
        activity.setContent {
            HitchNavTheme {
                SavedTripsScreen(app.userDatabase, RigPairSyncClient(app, app.userDatabase, app.garageRepository), { stops, source -> started = stops.map { it.name } to source }, {})
            }
        }
        assertTrue(waitUntil { "2 stops: Cobar → Bourke" in screenTexts(activity) })
        tapText(activity, "Start Trip")
        // The source is "SavedTrip:" followed by the id given to savePlannedTrip.
        assertEquals(listOf("Cobar", "Bourke") to "SavedTrip:loop", started)

        // a backup written through the file picker brings the trip back
        val backup = File(app.cacheDir, "trips.hitchnav.json")
        tapText(activity, "Export .hitchnav.json")
        // Answers the picker intent that the export just launched with RESULT_OK and the cache-dir
        // file Uri, so the export is written to that file.
        shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(backup))) }
        assertTrue(waitUntil { "Exported .hitchnav.json backup." in screenTexts(activity) })
        // The trip is deleted between export and import, so it can only come back from the file.
        runBlocking { app.userDatabase.deletePlannedTrip("loop") }
        tapText(activity, "Import .hitchnav.json")
        shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(backup))) }
        assertTrue(waitUntil { screenTexts(activity).any { it.startsWith("Imported cleanly") } })
        assertTrue(waitUntil { "2 stops: Cobar → Bourke" in screenTexts(activity) })

        // Deletion is then checked both on screen and in the database.
        tapText(activity, "Delete")
        assertTrue(waitUntil { "No saved trips on this phone yet." in screenTexts(activity) })
        assertTrue(runBlocking { app.userDatabase.loadPlannedTrips() }.isEmpty())
    }

    @Test
    fun threePlannedStopsGiveLegsAreStartedSavedLoadedAndDeleted() {
        StandIn.ensureRunning()
        StandIn.reset()
        runBlocking { app.userDatabase.loadPlannedTrips().forEach { app.userDatabase.deletePlannedTrip(it.id) } }
        val planner = app.tripPlannerRepository
        // The shared planner may still hold a trip from an earlier test, so it is cleared before
        // the title is set.
        planner.clearCurrentTrip()
        planner.setTripTitle("Darling run")
        // as the map, camps and tracer add them
        planner.addStop("Cobar", latitude = -31.4958, longitude = 145.8389)
        planner.addStop("Bourke", latitude = -30.09, longitude = 145.938)
        var started: Pair<List<String>, String>? = null
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().hosted()
        activity.setContent {
            HitchNavTheme {
                TripPlannerScreen(planner, app.locationRepository, app.coverageOverlayStore, null, { stops, title ->
                    // as the cockpit starts a multi-stop trip
                    started = stops.map { it.name } to title
                    app.navigationCoordinator.previewMultiStopTrip(stops, title, null)
                }, {})
            }
        }
        // Added after the screen is shown, so a third row appears only if the screen follows the
        // repository.
        planner.addStop("Wilcannia", latitude = -31.5586, longitude = 143.3786)
        assertTrue(waitUntil { "3. Wilcannia" in screenTexts(activity) })
        // Leg rows are found by their "towing ·" text; three stops give two legs.
        val legs = screenTexts(activity).filter { "towing ·" in it }
        assertEquals(2, legs.size)
        // The leg text is the failure message.
        assertTrue(legs[0], legs[0].startsWith("184 km · 2 h "))
        // This tap swaps Cobar and Bourke, as the new leg 1 label shows.
        tapText(activity, "DOWN")
        assertTrue(waitUntil { "Leg 1: Bourke → Cobar" in screenTexts(activity) })
        tapText(activity, "START TRIP")
        // The callback receives the reordered stops and the title set earlier.
        assertEquals(listOf("Bourke", "Cobar", "Wilcannia") to "Darling run", started)
        // The callback's previewMultiStopTrip puts the coordinator into route preview.
        assertTrue(waitUntil { app.navigationCoordinator.state.value.isPreviewingRoutes })

        tapText(activity, "SAVE TRIP")
        assertTrue(waitUntil { "3 stops" in screenTexts(activity) })
        // the saved trip is the one the saved-trips list reads
        val saved = runBlocking { app.userDatabase.loadPlannedTrips() }.single()
        // Bourke's latitude stored first shows that the saved order is the reordered one.
        assertEquals(-30.09, JSONArray(saved.stopsJson).getJSONObject(0).getDouble("latitude"), 0.0)
        // CLEAR empties the planner but not the saved trip, so LOAD can bring all three stops
        // back.
        tapText(activity, "CLEAR")
        tapText(activity, "LOAD")
        assertTrue(waitUntil { "3. Wilcannia" in screenTexts(activity) })
        tapText(activity, "CLEAR")
        // After another CLEAR, DEL removes the saved trip, and its "3 stops" summary leaves the
        // screen.
        tapText(activity, "DEL")
        assertTrue(waitUntil { "3 stops" !in screenTexts(activity) })
    }

    @Test
    fun thePlannerRulesForShortTripsAndStoredStops() {
        val one = listOf(PlannedTripStop(name = "Cobar", latitude = -31.4958, longitude = 145.8389))
        // With a single stop no leg is built; the lambda here just returns an empty label and
        // false.
        assertTrue(TripPlannerCalculator.buildLegSummaries(one, null) { _, _ -> "" to false }.isEmpty())
        assertEquals(
            "Add at least one town or camp stop first, and I'll brief you on distance, clearances, and mobile coverage.",
            TripBriefingBuilder.buildPreDriveBriefing("Empty", emptyList(), emptyList(), null),
        )
        // With briefing mode OFF the briefing is empty, even when a stop is present.
        assertEquals("", TripBriefingBuilder.buildPreDriveBriefing("Off", one, emptyList(), null, briefingMode = RouteBriefingMode.OFF))
        // a stored entry that is not an object is skipped, missing fields take their defaults
        val stops = TripPlannerRepository.deserializeStops("""[{"name":"Bourke"},5]""")
        // The 5 is dropped, and the missing latitude becomes 0.0.
        assertEquals(listOf("Bourke" to 0.0), stops.map { it.name to it.latitude })
        assertEquals("Stop", stops.single().stopType)
    }
}
