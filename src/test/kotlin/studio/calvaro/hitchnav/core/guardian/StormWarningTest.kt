package studio.calvaro.hitchnav.core.guardian

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.StandIn

@RunWith(RobolectricTestRunner::class)
class StormWarningTest {
    @Test
    fun severeWarningForTheStateIsReportedOnce() = runBlocking {
        StandIn.ensureRunning()
        val monitor = (RuntimeEnvironment.getApplication() as HitchNavApp).stormWarningMonitor
        val now = System.currentTimeMillis()
        // parked or offline: no poll at all
        assertNull(monitor.pollIfDue(-31.4990, 145.8420, isOnline = true, isDriving = false, enabled = true, nowMs = now))
        // driving near Cobar: the NSW feed's severe thunderstorm warning, not the cancellation or the flood watch
        val warning = monitor.pollIfDue(-31.4990, 145.8420, isOnline = true, isDriving = true, enabled = true, nowMs = now)!!
        assertEquals("NSW" to "Severe Thunderstorm Warning for people in the Central West and Orana districts", warning.stateCode to warning.title)
        // within the poll interval nothing is fetched; after it, the same warning is not repeated
        assertNull(monitor.pollIfDue(-31.4990, 145.8420, true, true, true, now + 60_000L))
        assertNull(monitor.pollIfDue(-31.4990, 145.8420, true, true, true, now + StormWarningMonitor.DEFAULT_POLL_INTERVAL_MS + 1))
        // Mount Isa is west of 141°E but reads the Queensland feed
        assertEquals("QLD", StormWarningMonitor.resolveStateCode(-20.73, 139.49))
        // Canberra, south of 34°S and west of 150°E, reads the NSW and ACT feed; Melbourne reads Victoria's
        assertEquals("NSW" to "VIC", StormWarningMonitor.resolveStateCode(-35.28, 149.13) to StormWarningMonitor.resolveStateCode(-37.81, 144.96))
    }
}
