/*
 * Exercises the Bush Telegraph board and the Camp Mate help sheet against the community server at
 * a fix near Cobar. Each test starts and resets the StandIn, puts another traveller's post or
 * alert in place through a separate CommunityApiClient, then composes the screen over the app's
 * communityManager and taps through it. The screen is built from the manager's state collected as
 * Compose state, so posts, claims and request status appear as the manager updates them. The last
 * test resets the community host partway through to check that a failed resolve leaves the open
 * request in place.
 */
package studio.calvaro.hitchnav.tools.community

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.StandIn
import studio.calvaro.hitchnav.closeHostedScreens
import studio.calvaro.hitchnav.core.community.CampMateAlertType
import studio.calvaro.hitchnav.core.community.CommunityApiClient
import studio.calvaro.hitchnav.core.community.GeohashUtil
import studio.calvaro.hitchnav.core.community.TelegraphCategory
import studio.calvaro.hitchnav.core.community.TelegraphPostResult
import studio.calvaro.hitchnav.core.location.GpsFrame
import studio.calvaro.hitchnav.hosted
import studio.calvaro.hitchnav.screenTexts
import studio.calvaro.hitchnav.tapText
import studio.calvaro.hitchnav.typeInto
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.waitUntil

/**
 * The tall screen qualifiers leave room for the posts and sheet controls to show together.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class CommunityScreensTest {
    @After
    fun closeScreens() = closeHostedScreens()

    private val app = RuntimeEnvironment.getApplication() as HitchNavApp

    @Test
    fun aPostAroundTheFixIsRepliedToAndFlagged() {
        // Starting and resetting first means only posts made in this test appear on the board.
        StandIn.ensureRunning()
        StandIn.reset()
        // another traveller near Cobar asks on the board
        val asked = runBlocking {
            // The post comes from another user and session with a 3-character geohash of the Cobar
            // area, so it should show on a board at the nearby fix.
            CommunityApiClient().postTelegraphMessage(
                "other-1", "s1", GeohashUtil.encode(-31.50, 145.84, 3), "Cobar", TelegraphCategory.CAMP_WATER, "Jo",
                "Is the water tank at Drummond Park full?", null,
            )
        }
        // The failing result is the assertion message, so a rejected post shows why.
        assertTrue(asked.toString(), asked is TelegraphPostResult.Published)
        val me = app.communityManager
        // The board is switched on before the screen is composed.
        me.setBushTelegraphEnabled(true)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().hosted()
        activity.setContent {
            // Collecting the manager's state makes the screen recompose when posts load, replies
            // are added or a post is flagged.
            HitchNavTheme { BushTelegraphScreen(me.state.collectAsState().value, GpsFrame(-31.4990, 145.8420, 0.0, 0.0), me, onBack = {}) }
        }
        // Posts load after composition, so the question is polled for.
        assertTrue(waitUntil { "Is the water tank at Drummond Park full?" in screenTexts(activity) })
        // the official messages come from the app's own server
        assertTrue("Barrier Hwy roadworks" in screenTexts(activity))

        // Reply opens the composer, whose placeholder text is what typeInto looks for.
        tapText(activity, "Reply")
        typeInto(activity, "Road tip, mechanic, camp water or question", "Full as of this morning")
        tapText(activity, "REPLY")
        // The reply appears on the board once the manager has posted it.
        assertTrue(waitUntil { "Full as of this morning" in screenTexts(activity) })

        tapText(activity, "Flag")
        // Flagging hides the only post, leaving the board's empty message.
        assertTrue(waitUntil { "No posts around here yet." in screenTexts(activity) })
        // The flagged question is gone, not just pushed down the list.
        assertFalse("Is the water tank at Drummond Park full?" in screenTexts(activity))
    }

    @Test
    fun aNearbyRequestIsClaimedAndMyOwnIsSentAndResolved() {
        StandIn.ensureRunning()
        StandIn.reset()
        // a traveller near Cobar is bogged
        runBlocking {
            // This alert uses a 4-character geohash near the fix; getOrThrow fails the test if
            // creation fails.
            CommunityApiClient().createCampMateAlert(
                "stuck-2", "s2", CampMateAlertType.BOGGED, GeohashUtil.encode(-31.50, 145.84, 4), "Cobar", "Jo",
                "Ute and 6 m van", 18, null, -31.50, 145.84, false,
            ).getOrThrow()
        }
        val me = app.communityManager
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().hosted()
        activity.setContent {
            HitchNavTheme { CampMateSheet(me.state.collectAsState().value, GpsFrame(-31.4990, 145.8420, 0.0, 0.0), "Hilux and 5 m van", me, onDismiss = {}) }
        }
        // The open alert is titled with its type and town once the sheet has loaded it.
        assertTrue(waitUntil { "Bogged / Recovery · Cobar" in screenTexts(activity) })
        tapText(activity, "I can help")
        // Claiming the request shows the helper the asker's name, rig, UHF channel and pin.
        assertTrue(waitUntil { screenTexts(activity).any { it.startsWith("Jo: Ute and 6 m van · UHF 18 · Pin -31.50000") } })

        // Choosing a type and sending opens the driver's own request.
        tapText(activity, "Flat Battery / Jump Start")
        tapText(activity, "Send help request")
        assertTrue(waitUntil { "Your request is open. Camp Mates nearby can see it." in screenTexts(activity) })
        tapText(activity, "Resolved")
        // Resolving reports that the request's coordinates were scrubbed.
        assertTrue(waitUntil { "Request marked resolved and coordinates scrubbed." in screenTexts(activity) })
    }

    @Test
    fun aResolveTheServerDidNotTakeKeepsMyRequest() {
        StandIn.ensureRunning()
        StandIn.reset()
        val me = app.communityManager
        // The request is opened through the manager directly, so the sheet starts with it already
        // open.
        runBlocking { me.createCampMateRequest(CampMateAlertType.BATTERY, -31.4990, 145.8420, "Cobar", "Hilux", false).getOrThrow() }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().hosted()
        activity.setContent {
            HitchNavTheme { CampMateSheet(me.state.collectAsState().value, GpsFrame(-31.4990, 145.8420, 0.0, 0.0), "Hilux", me, onDismiss = {}) }
        }
        assertTrue(waitUntil { "Your request is open. Camp Mates nearby can see it." in screenTexts(activity) })
        // the community server is down when the driver marks the request resolved
        StandIn.reset("community-api.example")
        tapText(activity, "Resolved")
        assertTrue(waitUntil { "HTTP 503" in screenTexts(activity) })
        // The success message must not appear when the server did not take the resolve.
        assertFalse("Request marked resolved and coordinates scrubbed." in screenTexts(activity))
        // The manager still holds the alert id, so the driver can try resolving again.
        assertTrue(me.state.value.activeCampMateAlertId != null)
    }
}
