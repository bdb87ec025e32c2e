/*
 * Exercises the community features through HitchNavApp's communityManager, with a separate
 * CommunityApiClient playing a second traveller, and StandIn reset before each networked test.
 * Camp Mate requests are created, seen at coarse precision, claimed, resolved and raised as
 * notifications by the background poll. The UHF sheet puts a beacon on air and takes it off.
 * Telegraph posts are softened, read from neighbouring geohash cells and flagged. The settings
 * card keeps the helper switch off until the pledge is accepted. Hosted screens are closed after
 * each test.
 */
package studio.calvaro.hitchnav.core.community

import android.app.NotificationManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.StandIn
import studio.calvaro.hitchnav.closeHostedScreens
import studio.calvaro.hitchnav.core.location.GpsFrame
import studio.calvaro.hitchnav.hosted
import studio.calvaro.hitchnav.phoneOnWifi
import studio.calvaro.hitchnav.screenTexts
import studio.calvaro.hitchnav.startWorkManager
import studio.calvaro.hitchnav.tapText
import studio.calvaro.hitchnav.tools.community.CommunitySettingsCard
import studio.calvaro.hitchnav.tools.community.UhfRadioSheet
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.waitUntil

@RunWith(RobolectricTestRunner::class)
class CommunityTest {
    @After
    fun closeScreens() = closeHostedScreens()

    /**
     * A latitude and longitude pair near Cobar, shared by the location-based tests below.
     */
    private val cobar = -31.4990 to 145.8420

    @Test
    fun helpRequestIsSeenAndClaimedByAnotherDevice() = runBlocking {
        StandIn.ensureRunning()
        StandIn.reset()
        val me = (RuntimeEnvironment.getApplication() as HitchNavApp).communityManager
        // With the solo privacy lock on, claimers get no exact position until the owner calls
        // shareMyExactCampMatePin.
        me.setSoloPrivacyLock(true)
        val alertId = me.createCampMateRequest(CampMateAlertType.BOGGED, cobar.first, cobar.second, "Cobar", "Ute and 6 m van", false).getOrThrow()

        // another traveller nearby sees it with a coarse position only
        val helper = CommunityApiClient()
        // neighborsAndSelf at precision 4 returns this point's cell plus the cells around it, so
        // an alert posted slightly away is still found; single() demands exactly one.
        val near = helper.fetchNearbyCampMateAlerts(GeohashUtil.neighborsAndSelf(-31.52, 145.86, 4)).getOrThrow().single()
        assertEquals(alertId to CampMateAlertType.BOGGED, near.alertId to near.alertType)
        // The posted latitude -31.4990 comes back as -31.5, so helpers only see a rounded
        // position.
        assertEquals(-31.5, near.coarseLat, 1e-9)

        // the solo lock hides the pin until the owner shares it
        assertNull(helper.claimCampMateAlert("helper-1", "s1", alertId, "Bazza").getOrThrow().exactLat)
        assertTrue(me.shareMyExactCampMatePin().getOrThrow())
        // After the pin is shared, the next claimer receives the exact latitude that was posted.
        assertEquals(cobar.first, helper.claimCampMateAlert("helper-2", "s2", alertId, "Shazza").getOrThrow().exactLat!!, 1e-9)
        // nobody claims their own request
        assertTrue(me.claimCampMateAlert(alertId).isFailure)

        // Claims by other devices leave the request OPEN; only the owner's resolve closes it, and
        // after that a nearby fetch returns nothing.
        assertEquals("OPEN", me.refreshMyCampMateStatus()!!.getOrThrow().status)
        assertTrue(me.resolveMyCampMateAlert().getOrThrow())
        assertTrue(helper.fetchNearbyCampMateAlerts(GeohashUtil.neighborsAndSelf(cobar.first, cobar.second, 4)).getOrThrow().isEmpty())
    }

    @Test
    fun helperIsNotifiedOfRequestsWhereTheyPassed() = runBlocking {
        StandIn.ensureRunning()
        StandIn.reset()
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        // Notification permission and Wi-Fi are set before WorkManager starts, so the helper poll
        // can both run and post.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        phoneOnWifi(app)
        startWorkManager()
        // a traveller near Cobar is bogged; this phone took the pledge, passed through Cobar, and its
        // helper was switched off and on again
        CommunityApiClient().createCampMateAlert("stuck-1", "s1", CampMateAlertType.BOGGED, GeohashUtil.encode(cobar.first, cobar.second, 4),
            "Cobar", "Jo", "Ute", null, null, cobar.first, cobar.second, false).getOrThrow()
        val me = app.communityManager
        me.acceptPledgeAndEnableCampMateHelper()
        // This location tick near Cobar is what counts as having passed through the request's
        // area.
        me.onLocationTick(-31.51, 145.85)
        me.setCampMateHelperEnabled(false)
        me.setCampMateHelperEnabled(true)
        // the 20-minute poll runs at once when enqueued, with the network up
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The test passes once any posted notification carries the title built from the BOGGED
        // alert type.
        assertTrue(waitUntil { notifications.allNotifications.any { it.extras.getString("android.title") == "CampMate: Bogged / Recovery" } })
    }

    @Test
    fun uhfBeaconIsOnAirFromTheSheetUntilSwitchedOff() = runBlocking {
        StandIn.ensureRunning()
        StandIn.reset()
        val me = (RuntimeEnvironment.getApplication() as HitchNavApp).communityManager
        me.setUhfHandle("Sam")
        me.setHasUhfRadio(true)
        me.setUhfCampYarnEnabled(true)
        // A stationary fix at Cobar is handed to the sheet as the current position.
        val fix = GpsFrame(cobar.first, cobar.second, speedKmh = 0.0, heading = 0.0)
        val sheet = Robolectric.buildActivity(ComponentActivity::class.java).setup().hosted()
        sheet.setContent { HitchNavTheme { UhfRadioSheet(me.state.collectAsState().value, fix, me, onDismiss = {}) } }
        // The button is found and tapped by its label, going through the same handler a user
        // would.
        tapText(sheet, "SAY G'DAY ON UHF (4 HRS)")
        // on air: the beacon reaches the stand-in, and the nearby list comes back with it
        assertTrue(waitUntil { "G'day! Broadcasting for 4 hours." in screenTexts(sheet) })
        // Looked up from a point near Cobar, the single beacon must carry the handle set above and
        // the preset the manager reports as on air.
        val beacon = me.loadNearbyUhfBeacons(-31.50, 145.85).getOrThrow().single()
        assertEquals("Sam" to me.state.value.onAirPreset, beacon.handle to beacon.preset)
        tapText(sheet, "GO OFF-AIR NOW")
        assertTrue(waitUntil { "You're off air." in screenTexts(sheet) })
        // Going off air removes the beacon, so the same lookup returns an empty list.
        assertTrue(me.loadNearbyUhfBeacons(-31.50, 145.85).getOrThrow().isEmpty())
    }

    @Test
    fun bushTelegraphPostsAreSoftenedSharedAndFlagged() = runBlocking {
        StandIn.ensureRunning()
        StandIn.reset()
        val me = (RuntimeEnvironment.getApplication() as HitchNavApp).communityManager
        val harsh = me.postTelegraph(cobar.first, cobar.second, "Cobar", TelegraphCategory.ROAD, "Some idiot dropped a tyre on the Barrier Hwy")
        // The insulting word blocks publishing, and the result carries a suggested rewrite with it
        // replaced.
        assertEquals(TelegraphPostResult.NeedsSoftening("Some driver dropped a tyre on the Barrier Hwy"), harsh)
        val posted = me.postTelegraph(cobar.first, cobar.second, "Cobar", TelegraphCategory.ROAD, "Tyre debris on the Barrier Hwy east of Cobar")
        // Published carries the post id that the flag call needs later.
        val postId = (posted as TelegraphPostResult.Published).postId
        // a traveller further east reads it from the neighbouring cells
        val seen = CommunityApiClient().fetchTelegraphPosts(GeohashUtil.neighborsAndSelf(-31.55, 146.40, 3)).getOrThrow()
        assertEquals(listOf("Tyre debris on the Barrier Hwy east of Cobar"), seen.map { it.message })
        // flagging hides it here at once
        assertTrue(me.flagTelegraphPost(postId).getOrThrow())
        assertTrue(me.loadTelegraphPosts(cobar.first, cobar.second).getOrThrow().none { it.postId == postId })
    }

    @Test
    fun campMateHelperWaitsForThePledge() {
        startWorkManager()
        val me = (RuntimeEnvironment.getApplication() as HitchNavApp).communityManager
        val settings = Robolectric.buildActivity(ComponentActivity::class.java).setup().hosted()
        settings.setContent { HitchNavTheme { CommunitySettingsCard(me.state.collectAsState().value, me, {}, {}, {}) } }
        // Tapping the Camp Mate row asks to turn the helper on, but the pledge text is shown
        // instead.
        tapText(settings, "Camp Mate (Nearby Breakdown & Welfare Helper)")
        // the switch stays off until the pledge is taken
        assertTrue("Good Samaritan pledge" in screenTexts(settings) && !me.state.value.campMateHelperEnabled)
        tapText(settings, "I pledge")
        // Accepting the pledge also switches the helper on, without a second tap.
        assertTrue(me.state.value.goodSamaritanPledgeAccepted && me.state.value.campMateHelperEnabled)
        assertTrue("Good Samaritan pledge" !in screenTexts(settings))
    }
}
