package studio.calvaro.hitchnav.core.guardian

import kotlinx.coroutines.runBlocking
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.core.location.GpsFrame
import studio.calvaro.hitchnav.ui.speedLookahead

@RunWith(RobolectricTestRunner::class)
class SpeedZoneTest {
    private val zones = (RuntimeEnvironment.getApplication() as HitchNavApp).speedZoneSource

    private fun limitAt(lat: Double, lon: Double, heading: Double): Pair<Int?, Boolean> = runBlocking {
        SpeedLimitZoneMatcher().evaluate(lat, lon, heading, 60.0, zones.queryNearby(lat, lon), overspeedChimeEnabled = true)
    }

    @Test
    fun bundledZonesGiveTownLimitBeforeHighwayDefault() {
        // Marshall St in Cobar: the 50 zone, and 60 km/h is over it
        assertEquals(50 to true, limitAt(-31.4973, 145.8390, 100.0))
        // Stuart Hwy north of Alice Springs: only the 130 default covers it
        assertEquals(130, limitAt(-23.5500, 133.8650, 355.0).first)
        // the school zone comes from the NSW table
        assertTrue(runBlocking { zones.queryNearby(-31.4950, 145.8407) }.segments.any { it.isSchoolZone && it.speedKmh == 40 })
    }

    @Test
    fun schoolZoneAlertsOnlyAtSchoolTimeAndInsideIt() {
        val school = -31.4950 to 145.8407
        val candidates = runBlocking { zones.queryNearby(school.first, school.second) }
        fun at(lat: Double, lon: Double, time: String) = SchoolZoneLookaheadDetector.findCurrentActiveSchoolZone(
            lat, lon, null, candidates, ZonedDateTime.parse(time),
        )
        // Friday 18 Dec 2026 at 08:40 in Cobar: the 40 zone is on
        assertEquals(40, at(school.first, school.second, "2026-12-18T08:40+11:00[Australia/Sydney]")?.limitKmh)
        // the same spot at 13:00 or on the Saturday, or 2 km away at school time: no alert
        assertNull(at(school.first, school.second, "2026-12-18T13:00+11:00[Australia/Sydney]"))
        assertNull(at(school.first, school.second, "2026-12-19T08:40+11:00[Australia/Sydney]"))
        assertNull(at(-31.5130, 145.8407, "2026-12-18T08:40+11:00[Australia/Sydney]"))
    }

    @Test
    fun lookAheadFindsTheAdvisoryCurveOnTheRoute() = runBlocking {
        // Barrier Hwy east of Cobar, heading east at 100 under the 110 default, ~400 m before the 80 curve
        val fix = GpsFrame(-31.5140, 145.9200, 100.0, 103.0)
        val matcher = SpeedLimitZoneMatcher()
        matcher.evaluate(fix.latitude, fix.longitude, fix.heading, fix.speedKmh, zones.queryNearby(fix.latitude, fix.longitude))
        val route = listOf(fix.latitude to fix.longitude, -31.5200 to 145.9500)
        val eval = speedLookahead(zones, fix, route, 0, matcher, true, emptySet())
        assertEquals(80, eval.ahead.advisorySpeedKmh)
    }
}
