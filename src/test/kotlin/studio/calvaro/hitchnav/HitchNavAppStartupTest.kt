/*
 * Robolectric tests that run the app's start-up chain against the local server StandIn drives.
 * Each class resets StandIn in @BeforeClass, marking one host as failing where needed, then uses
 * waitUntil, which runs the main looper until its check passes. One test confirms the overrides,
 * seeded tables, heartbeat and update check; one shows a failing sync does not stop later steps;
 * one shows a failed heartbeat is sent again exactly once. The app's database outlives each test
 * in the JVM, so the tests check for what should be present rather than what should be absent.
 */
package studio.calvaro.hitchnav

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import studio.calvaro.hitchnav.core.data.AppDatabase
import studio.calvaro.hitchnav.core.data.DeviceHeartbeatManager
import studio.calvaro.hitchnav.core.data.TouringPoiDatabase

/**
 * Raw SQL looks for a poi_overrides row with the given id. It returns true when the cursor has a
 * first row, and use closes the cursor either way.
 */
private fun overrideStored(poiId: String): Boolean =
    AppDatabase.getInstance(RuntimeEnvironment.getApplication()).openReadable()
        .rawQuery("SELECT 1 FROM poi_overrides WHERE poi_id = ?", arrayOf(poiId)).use { it.moveToFirst() }

@RunWith(RobolectricTestRunner::class)
class HitchNavAppStartupTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIn() {
            // ensureRunning has to come first, because reset calls the server's control paths.
            StandIn.ensureRunning()
            StandIn.reset()
        }
    }

    @Test
    fun startupChainSeedsSyncsAndSendsTheHeartbeat() {
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        assertTrue("POI overrides from the stand-in", waitUntil { overrideStored("camp-2001") })
        // The table counts are read only after the override has landed, and must show at least six
        // fuel_stations rows.
        val seeded = runBlocking { AppDatabase.getInstance(app).getTableCounts() }
        assertTrue(seeded.toString(), (seeded["fuel_stations"] ?: 0) >= 6)
        assertTrue("heartbeat", waitUntil { StandIn.sawRequest("heartbeat.example", "/api/device/heartbeat") })
        // The update check is asserted without waitUntil, so the request must already be in the
        // log by the time the heartbeat has been seen.
        assertTrue("update check", StandIn.sawRequest("updates.example", "/version.json"))
    }
}

@RunWith(RobolectricTestRunner::class)
class HitchNavAppStartupFailureTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standInWithBrokenSync() {
            StandIn.ensureRunning()
            // Through StandIn.reset, this clears the log and marks sync-api.example as failing for
            // the rest of this class.
            StandIn.reset("sync-api.example")
        }
    }

    @Test
    fun aFailingSyncStepDoesNotStopTheLaterOnes() {
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        // the override sync fails, the master patches after it still land in the touring database
        assertTrue(waitUntil {
            runBlocking {
                TouringPoiDatabase.getInstance(app).searchByCategories(setOf("PUB_TAVERN"), town = "Nymagee").isNotEmpty()
            }
        })
        // the override sync was asked and failed (whether its rows are absent is not asked: the app's
        // database outlives each test, and an earlier start may have stored them)
        assertTrue(waitUntil { StandIn.sawRequest("sync-api.example", "/api/poi-overrides") })
        assertTrue(waitUntil { StandIn.sawRequest("heartbeat.example", "/api/device/heartbeat") })
    }
}

@RunWith(RobolectricTestRunner::class)
class HeartbeatRetryTest {
    companion object {
        @BeforeClass @JvmStatic
        fun heartbeatServiceDown() {
            StandIn.ensureRunning()
            StandIn.reset("heartbeat.example")
        }
    }

    @Test
    fun aFailedHeartbeatIsSentAgainOnceThenNotRepeated() = runBlocking {
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        // the start-up heartbeat meets a server error and is not recorded as sent
        assertTrue(waitUntil { StandIn.sawRequest("heartbeat.example", "/api/device/heartbeat") })
        // A reset with no host clears the failure and the request log, so the manual sends reach a
        // working server. The first send returns true because one is still due, the second returns
        // false because it has been recorded, and exactly one heartbeat ends up stored.
        StandIn.reset()
        assertTrue(DeviceHeartbeatManager.sendHeartbeatIfDue(app))
        assertFalse(DeviceHeartbeatManager.sendHeartbeatIfDue(app))
        assertEquals(1, StandIn.stored("heartbeat.example", "heartbeats").length())
    }
}
