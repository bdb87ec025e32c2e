/*
 * Exercises clients that call network services, through HitchNavApp and standalone client classes,
 * after StandIn.reset. StandIn.requests counts what was sent. Covered here: fuel directory and
 * price sync with ETags, rig spec lookup only while parked, and app update download and installer
 * handoff. Also covered: radar frames cached after one fetch, weather alerts falling back to the
 * stored copy, and beta reports queued while sending fails and flushed later. Passing a host name
 * to StandIn.reset makes that service fail until the next plain reset, as the assertions after
 * each such call show.
 */
package studio.calvaro.hitchnav.core.data

import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.StandIn
import studio.calvaro.hitchnav.waitUntil

@RunWith(RobolectricTestRunner::class)
class RemoteDataTest {
    @Test
    fun nationwideDirectoryAndPricesSyncWithEtags() = runBlocking {
        StandIn.ensureRunning()
        StandIn.reset()
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        val store = AppDatabaseMetadataStore(app.appDatabase)
        val client = app.fuelPriceSyncClient
        // Each sync returns true on success, and afterwards the box around Bourke holds exactly
        // one station with its diesel price.
        assertTrue(client.syncNationwideDirectory(app.fuelRepository, store))
        assertTrue(client.syncNationwidePrices(app.fuelRepository, store))
        val bourke = app.fuelRepository.queryStationsInBox(-30.2, -30.0, 145.8, 146.0).single()
        assertEquals("Caltex Bourke" to 229.9, bourke.name to bourke.priceDiesel)

        // the second directory sync sends the stored ETag and the 304 changes nothing (the first may
        // send one too: the cockpit's data upkeep in an earlier test can have stored it)
        assertTrue(client.syncNationwideDirectory(app.fuelRepository, store))
        // StandIn.requests gives a JSON array of recorded requests, each with its path and its
        // ifNoneMatch value.
        val requests = StandIn.requests()
        val directory = (0 until requests.length()).map { requests.getJSONObject(it) }
            .filter { it.getString("path") == "/api/fuel/directory/nationwide" }
        // Exactly two directory requests went out: the first sync and this repeat.
        assertEquals(2, directory.size)
        // The repeat carries the stored ETag.
        assertFalse(directory[1].isNull("ifNoneMatch"))
        // The unchanged answer leaves the single Bourke station in place, neither removed nor
        // duplicated.
        assertEquals(1, app.fuelRepository.queryStationsInBox(-30.2, -30.0, 145.8, 146.0).size)
    }

    @Test
    fun rigSpecsLookupWorksOnlyWhenParked() = runBlocking {
        StandIn.ensureRunning()
        val client = RigSpecsLookupClient()
        val jayco = client.lookupParked(RigSpecLookupRequest("caravan", "Jayco", "Starcraft")).getOrThrow()
        // Height and length come back in millimetres, and the weight in kilograms.
        assertEquals(Triple(2950, 7300, 2500), Triple(jayco.baseHeightMm, jayco.baseLengthMm, jayco.atmOrGvmKg))
        // driving: refused before any request; unknown rig: the server's message
        assertFalse(client.lookupParked(RigSpecLookupRequest("caravan", "Jayco", "Starcraft"), currentSpeedKmh = 60.0).isSuccess)
        val unknown = client.lookupParked(RigSpecLookupRequest("caravan", "Nobody", "Special")).exceptionOrNull()
        assertEquals("No specs found for Nobody Special", unknown?.message)
    }

    @Test
    fun updateDownloadsAndGoesToTheInstallerOnceAllowed() {
        StandIn.ensureRunning()
        StandIn.reset()
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        val updater = app.appUpdater
        // The check runs in the background, so the state is polled until the update appears.
        updater.checkManually()
        assertTrue(waitUntil { updater.state.value.availableUpdate?.versionName == "2.0.0-beta.2" })

        // a failed download says so and leaves nothing to install
        StandIn.reset("updates.example")
        updater.startDownloadAndInstall()
        assertTrue(waitUntil { updater.state.value.downloadError != null })
        assertNull(updater.state.value.readyApkFile)

        // installs from this app are not allowed yet: the download completes and the dialog is asked for
        StandIn.reset()
        updater.startDownloadAndInstall()
        assertTrue(waitUntil { updater.state.value.needsInstallPermissionDialog })
        // The download reaches 100 percent even though installing waits on the permission dialog.
        assertEquals(100, updater.state.value.downloadProgressPercent)
        // Once installs are permitted, the retry starts the system installer with a view intent
        // for the package archive type.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        updater.retryInstallIfPermitted()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
        val apk = app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
        // The bytes behind the intent's URI equal the ready APK file, so the installer receives
        // that exact download.
        assertArrayEquals(updater.state.value.readyApkFile!!.readBytes(), apk)
    }

    @Test
    fun radarFramesAreFetchedOnceThenServedFromTheCache() = runBlocking {
        StandIn.ensureRunning()
        StandIn.reset()
        val weather = (RuntimeEnvironment.getApplication() as HitchNavApp).weatherRiskCoordinator
        // The station id is lower case here; the next call uses upper case with a trailing space
        // and must reach the same cached frame.
        val frame = weather.fetchRadarFrameBytes("idr933", "202612180300")!!
        // The frame starts with the first two bytes of the PNG signature.
        assertEquals(0x89.toByte() to 'P'.code.toByte(), frame[0] to frame[1])
        assertArrayEquals(frame, weather.fetchRadarFrameBytes("IDR933 ", "202612180300"))
        // a frame the radar does not list gives nothing
        assertNull(weather.fetchRadarFrameBytes("IDR933", "202612180310"))
        val requests = StandIn.requests()
        // Three fetches sent only two radar-frame requests, because the normalised repeat came
        // from the cache.
        assertEquals(2, (0 until requests.length()).count { requests.getJSONObject(it).getString("path").contains("radar-frame") })
    }

    @Test
    fun weatherAlertsFallBackToTheLastCopyWhenTheServiceIsDown() = runBlocking {
        StandIn.ensureRunning()
        StandIn.reset()
        val weather = (RuntimeEnvironment.getApplication() as HitchNavApp).weatherRepository
        val fresh = weather.fetchAlerts(forceRefresh = true)!!
        // A live answer is marked with fromCache false.
        assertEquals(listOf("Severe Thunderstorm Warning") to false, fresh.alerts.map { it.event } to fresh.fromCache)
        StandIn.reset("weather-api.example")
        // With the weather service failing, the last stored alerts come back with fromCache true.
        val fallback = weather.fetchAlerts(forceRefresh = true)!!
        assertEquals(listOf("Severe Thunderstorm Warning") to true, fallback.alerts.map { it.event } to fallback.fromCache)
    }

    @Test
    fun betaReportIsQueuedWhileTheServiceIsDownAndSentLater() = runBlocking {
        StandIn.ensureRunning()
        StandIn.reset("api.beta-reports.example")
        val reports = BetaReportQueueRepository(RuntimeEnvironment.getApplication())
        val report = BetaReportPayload(category = "MAP", testerName = "Sam", description = "Dump point pin is on the wrong side of the road")
        // Even with isOnline true, a failed send puts the report in the queue instead of losing
        // it.
        assertEquals(BetaReportSubmitResult.QueuedOffline, reports.submitOrQueue(report, isOnline = true))
        assertEquals(1, reports.pendingCount())
        StandIn.reset()
        // flushPendingReports returns how many queued reports it sent.
        assertEquals(1, reports.flushPendingReports())
        assertEquals(0, reports.pendingCount())
        // StandIn.stored reads what the reports service received, so the queued description
        // arrived intact.
        assertEquals(report.description, StandIn.stored("api.beta-reports.example", "reports").getJSONObject(0).getString("description"))
    }
}
