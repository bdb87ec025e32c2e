package studio.calvaro.hitchnav.core.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.StandIn

@RunWith(RobolectricTestRunner::class)
class RemoteDataTest {
    @Test
    fun nationwideDirectoryAndPricesSyncWithEtags() = runBlocking {
        StandIn.ensureRunning()
        StandIn.reset()
        val app = RuntimeEnvironment.getApplication() as HitchNavApp
        val store = AppDatabaseMetadataStore(app.appDatabase)
        val client = app.fuelPriceSyncClient
        assertTrue(client.syncNationwideDirectory(app.fuelRepository, store))
        assertTrue(client.syncNationwidePrices(app.fuelRepository, store))
        val bourke = app.fuelRepository.queryStationsInBox(-30.2, -30.0, 145.8, 146.0).single()
        assertEquals("Caltex Bourke" to 229.9, bourke.name to bourke.priceDiesel)

        // the second directory sync sends the stored ETag and the 304 changes nothing
        assertTrue(client.syncNationwideDirectory(app.fuelRepository, store))
        val requests = StandIn.requests()
        val directory = (0 until requests.length()).map { requests.getJSONObject(it) }
            .filter { it.getString("path") == "/api/fuel/directory/nationwide" }
        assertEquals(2, directory.size)
        assertTrue(directory[0].isNull("ifNoneMatch") && !directory[1].isNull("ifNoneMatch"))
        assertEquals(1, app.fuelRepository.queryStationsInBox(-30.2, -30.0, 145.8, 146.0).size)
    }

    @Test
    fun rigSpecsLookupWorksOnlyWhenParked() = runBlocking {
        StandIn.ensureRunning()
        val client = RigSpecsLookupClient()
        val jayco = client.lookupParked(RigSpecLookupRequest("caravan", "Jayco", "Starcraft")).getOrThrow()
        assertEquals(Triple(2950, 7300, 2500), Triple(jayco.baseHeightMm, jayco.baseLengthMm, jayco.atmOrGvmKg))
        // driving: refused before any request; unknown rig: the server's message
        assertFalse(client.lookupParked(RigSpecLookupRequest("caravan", "Jayco", "Starcraft"), currentSpeedKmh = 60.0).isSuccess)
        val unknown = client.lookupParked(RigSpecLookupRequest("caravan", "Nobody", "Special")).exceptionOrNull()
        assertEquals("No specs found for Nobody Special", unknown?.message)
    }
}
