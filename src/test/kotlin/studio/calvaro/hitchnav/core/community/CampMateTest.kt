package studio.calvaro.hitchnav.core.community

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.StandIn

@RunWith(RobolectricTestRunner::class)
class CampMateTest {
    private val cobar = -31.4990 to 145.8420

    @Test
    fun helpRequestIsSeenAndClaimedByAnotherDevice() = runBlocking {
        StandIn.ensureRunning()
        StandIn.reset()
        val me = (RuntimeEnvironment.getApplication() as HitchNavApp).communityManager
        me.setSoloPrivacyLock(true)
        val alertId = me.createCampMateRequest(CampMateAlertType.BOGGED, cobar.first, cobar.second, "Cobar", "Ute and 6 m van", false).getOrThrow()

        // another traveller nearby sees it with a coarse position only
        val helper = CommunityApiClient()
        val near = helper.fetchNearbyCampMateAlerts(GeohashUtil.neighborsAndSelf(-31.52, 145.86, 4)).getOrThrow().single()
        assertEquals(alertId to CampMateAlertType.BOGGED, near.alertId to near.alertType)
        assertEquals(-31.5, near.coarseLat, 1e-9)

        // the solo lock hides the pin until the owner shares it
        assertNull(helper.claimCampMateAlert("helper-1", "s1", alertId, "Bazza").getOrThrow().exactLat)
        assertTrue(me.shareMyExactCampMatePin().getOrThrow())
        assertEquals(cobar.first, helper.claimCampMateAlert("helper-2", "s2", alertId, "Shazza").getOrThrow().exactLat!!, 1e-9)
        // nobody claims their own request
        assertTrue(me.claimCampMateAlert(alertId).isFailure)

        assertEquals("OPEN", me.refreshMyCampMateStatus()!!.getOrThrow().status)
        assertTrue(me.resolveMyCampMateAlert().getOrThrow())
        assertTrue(helper.fetchNearbyCampMateAlerts(GeohashUtil.neighborsAndSelf(cobar.first, cobar.second, 4)).getOrThrow().isEmpty())
    }
}
