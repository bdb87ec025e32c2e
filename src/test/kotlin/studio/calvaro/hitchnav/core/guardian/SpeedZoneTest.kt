package studio.calvaro.hitchnav.core.guardian

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import studio.calvaro.hitchnav.HitchNavApp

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
}
