/*
 * Exercises the beta issue report path two ways: by composing BetaIssueReportSheet in a bare
 * activity and driving it through its visible labels, and by calling BetaReportPayloadBuilder
 * directly. The first test sends one report while online and reads it back from StandIn's stored
 * reports. It then composes a second sheet, offline, against the same BetaReportQueueRepository
 * and expects that report to be queued. The second test checks which optional fields the builder
 * keeps in a report.
 */
package studio.calvaro.hitchnav.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import studio.calvaro.hitchnav.StandIn
import studio.calvaro.hitchnav.closeHostedScreens
import studio.calvaro.hitchnav.core.data.BetaReportCategory
import studio.calvaro.hitchnav.core.data.BetaReportPayloadBuilder
import studio.calvaro.hitchnav.core.data.BetaReportQueueRepository
import studio.calvaro.hitchnav.hosted
import studio.calvaro.hitchnav.screenTexts
import studio.calvaro.hitchnav.tapText
import studio.calvaro.hitchnav.typeInto
import studio.calvaro.hitchnav.ui.components.BetaIssueReportSheet
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.waitUntil

@RunWith(RobolectricTestRunner::class)
class BetaIssueReportTest {
    @After
    fun closeScreens() = closeHostedScreens()

    @Test
    fun aReportReachesTheBetaDeskAndOneWithoutSignalIsQueued() {
        StandIn.ensureRunning()
        StandIn.reset()
        // A single queue instance serves both sheets, so the pendingCount at the end sees what the
        // offline sheet saved.
        val queue = BetaReportQueueRepository(RuntimeEnvironment.getApplication())
        var online = true
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().hosted()
        activity.setContent {
            // -31.49, 145.84 is a valid fix, "map" and the rig label are passed as context, and
            // both callbacks do nothing.
            HitchNavTheme { BetaIssueReportSheet(queue, "map", "Big Lap Rig (towing)", -31.49, 145.84, online, {}, {}) }
        }
        typeInto(activity, "What happened?", "Fuel layer stayed empty near Cobar")
        tapText(activity, "SEND REPORT")
        assertTrue(waitUntil { "Report sent — thank you!" in screenTexts(activity) })
        // getJSONObject(0) takes the first record StandIn holds under that host and collection.
        val sent = StandIn.stored("api.beta-reports.example", "reports").getJSONObject(0)
        assertEquals("Fuel layer stayed empty near Cobar", sent.getString("description"))

        // Set before the second setContent, so the offline sheet is composed with false while the
        // first sheet was composed with true.
        online = false
        val offline = Robolectric.buildActivity(ComponentActivity::class.java).setup().hosted()
        offline.setContent {
            HitchNavTheme { BetaIssueReportSheet(queue, "map", "Big Lap Rig (towing)", null, null, online, {}, {}) }
        }
        typeInto(offline, "What happened?", "No signal at Wilcannia")
        tapText(offline, "SEND REPORT")
        assertTrue(waitUntil { "Saved — will send automatically when back in signal." in screenTexts(offline) })
        assertEquals(1, queue.pendingCount())
    }

    @Test
    fun onlyWhatIsTickedAndAValidFixGoInAReport() {
        // Every argument is fixed except the two consent flags and the latitude, and the name has
        // spaces on both sides so trimming shows in testerName.
        fun build(details: Boolean, location: Boolean, lat: Double) = BetaReportPayloadBuilder.build(
            BetaReportCategory.entries.first(), " Sam ", "Map froze", details, location,
            "2.0.0", "Pixel", "15", "map", "towing", lat, 145.84, "[]",
        )
        val bare = build(details = false, location = true, lat = -31.49)
        // With details unticked, device model, rig mode and diagnostics all come back null even
        // though values were passed in.
        assertEquals(listOf(null, null, null), listOf(bare.deviceModel, bare.rigMode, bare.diagnosticsJson))
        assertEquals(-31.49, bare.lat!!, 0.0)
        assertEquals("Sam", bare.testerName)
        // a latitude off the globe drops both coordinates
        val offGlobe = build(details = true, location = true, lat = 91.0)
        assertEquals(listOf(null, null), listOf(offGlobe.lat, offGlobe.lon))
        // With details ticked, the device model is kept even though the location was dropped.
        assertEquals("Pixel", offGlobe.deviceModel)
    }
}
