/*
 * Checks the local data layer against the databases the app seeds or bundles. It covers POIs by
 * map layer within a box, voice search and edits, and fuel ranking with brand discounts. It also
 * covers live prices merged onto bundled stations, freshness grading, hospitals and touring POIs
 * by location, garage rigs kept across repository instances, PMTiles header parsing and an offline
 * state pack download. Repositories are opened over AppDatabase.getInstance for the Robolectric
 * application, so results depend on the seeded rows.
 */
package studio.calvaro.hitchnav.core.data

import android.os.Looper
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import studio.calvaro.hitchnav.phoneOnWifi
import studio.calvaro.hitchnav.tools.map.PortalExploreLayer

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A box around Cobar; Broken Hill stations lie outside it and serve as the negative case.
     */
    private val cobar = MapBounds(southLat = -31.7, westLon = 145.2, northLat = -31.2, eastLon = 146.1)

    @Test
    fun seededLocalDatabaseServesMapLayersSearchAndEdits() = runBlocking {
        val repo = MapPoiRepository(AppDatabase.getInstance(app))
        val layers = repo.queryLayersInBounds(
            setOf(MapLayerKind.FUEL, MapLayerKind.CAMPS, MapLayerKind.DUMP_WATER, MapLayerKind.EV_CHARGERS, MapLayerKind.SUPPLIES),
            cobar,
        )
        assertTrue(layers.getValue(MapLayerKind.FUEL).any { it.title == "Cobar Truckstop" })
        assertTrue(layers.getValue(MapLayerKind.CAMPS).any { it.title == "Drummond Park Rest Area" })
        assertTrue(layers.getValue(MapLayerKind.DUMP_WATER).any { it.title == "Cobar Dump Point" })
        assertTrue(layers.getValue(MapLayerKind.EV_CHARGERS).any { it.title == "Cobar Visitor Centre Charger" })
        assertTrue(layers.getValue(MapLayerKind.SUPPLIES).any { it.title == "IGA Cobar" })
        // Broken Hill is outside the box
        assertFalse(layers.getValue(MapLayerKind.FUEL).any { it.title == "Broken Hill Shell" })

        // searchForVoice is not limited to the box, so it finds a station by town name outside it.
        val found = repo.searchForVoice(MapLayerKind.FUEL, town = "Broken Hill")
        assertEquals("Broken Hill Shell", found.first().title)

        // a camp the stand-in's POI overrides (synced by HitchNavApp at start) leave alone
        val camp = layers.getValue(MapLayerKind.CAMPS).first { it.title == "Mount Grenfell Campground" }
        // The update reports success with true, and the new title and latitude are then read back
        // under the same id through a fresh bounds query.
        assertTrue(repo.updatePoiPositionAndDetails(camp, "Mount Grenfell", -31.278, 145.309))
        val moved = repo.queryLayersInBounds(setOf(MapLayerKind.CAMPS), cobar).getValue(MapLayerKind.CAMPS)
        assertTrue(moved.any { it.id == camp.id && it.title == "Mount Grenfell" && it.latitude == -31.278 })
    }

    @Test
    fun fuelRankingAppliesDiscountsAndLiveSyncMergesOntoBundledStations() = runBlocking {
        val fuel = FuelRepository(AppDatabase.getInstance(app))
        val stations = fuel.queryStationsInBox(-31.7, -31.3, 145.5, 146.1)
        // With no overrides and no discounts, the truckstop has the cheapest diesel.
        val plain = FuelPriceFormatter.rankStations(stations, emptyList(), FuelType.DIESEL, emptyList())
        assertEquals("Cobar Truckstop", plain.first().station.name)

        // Ten cents per litre off, only at BP brand stations.
        val bpTenCents = DiscountRule("r1", "BP 10c", DiscountType.CentsPerLitre(10.0), applicableBrands = setOf(FuelBrand.BP))
        val discounted = FuelPriceFormatter.rankStations(stations, emptyList(), FuelType.DIESEL, listOf(bpTenCents))
        assertEquals("BP Cobar", discounted.first().station.name)
        // netPriceCents is the price after the discount, and with 10 cents taken off BP Cobar nets
        // 209.9, enough to overtake the truckstop.
        assertEquals(209.9, discounted.first().netPriceCents!!, 0.01)

        // A live price for the truckstop's site (within 80 m) takes over the bundled row in place.
        val live = FuelPriceSyncClient.parseLiveFuelPricesResponse(
            """{"message":{"list":[{"id":"77","name":"Cobar Truckstop","brand":"Ampol","address":"Barrier Hwy",
               "suburb":"Cobar","state":"NSW","location":{"lat":-31.4959,"lng":145.8390},
               "prices":{"DIESEL":{"amount":199.9,"updated":1765000000000}}}]}}""",
        )
        // The second argument is the sync time in epoch milliseconds, the same value as the feed's
        // updated field.
        fuel.upsertLiveStationPrices(live, 1_765_000_000_000L)
        val after = fuel.queryStationsInBox(-31.7, -31.3, 145.5, 146.1)
        // The live row, id fuel-live- plus the feed id 77, lies within 80 m of the bundled
        // ga-fuel-1001 and replaces it rather than adding a duplicate.
        assertFalse(after.any { it.id == "ga-fuel-1001" })
        assertEquals(199.9, after.single { it.id == "fuel-live-77" }.priceDiesel!!, 0.01)
    }

    @Test
    fun freshnessIsRecordedAndGraded() = runBlocking {
        val store = AppDatabaseMetadataStore(AppDatabase.getInstance(app))
        val now = 1_765_000_000_000L
        // A zero timestamp is graded as EXPIRED.
        assertEquals(FreshnessLevel.EXPIRED, FreshnessManager.evaluateFreshness(FreshnessDataset.FUEL_PRICES, 0L, now).level)
        // The update time is stored through the metadata store and read back, rather than passed
        // straight in.
        FreshnessManager.recordDatasetUpdated(store, FreshnessDataset.FUEL_PRICES, now - 30 * 60_000L)
        val ts = FreshnessManager.loadDatasetTimestamp(store, FreshnessDataset.FUEL_PRICES)
        val fresh = FreshnessManager.evaluateFreshness(FreshnessDataset.FUEL_PRICES, ts, now)
        assertEquals(FreshnessLevel.FRESH, fresh.level)
        assertEquals("30 min ago", fresh.ageFormatted)
        // For fuel prices, 30 minutes old is FRESH, 5 hours old is STALE and 2 days old is
        // EXPIRED.
        assertEquals(FreshnessLevel.STALE, FreshnessManager.evaluateFreshness(FreshnessDataset.FUEL_PRICES, now - 5 * 3_600_000L, now).level)
        assertEquals(FreshnessLevel.EXPIRED, FreshnessManager.evaluateFreshness(FreshnessDataset.FUEL_PRICES, now - 2 * 86_400_000L, now).level)
    }

    @Test
    fun bundledHospitalAndTouringDatabasesAnswerByLocation() = runBlocking {
        val hospitals = HospitalRepository(app).queryNearestHospitals(-31.498, 145.838)
        assertEquals("Cobar Health Service", hospitals.first().name)
        // Hospitals of EXCLUDED_TIER never appear in the nearest list.
        assertFalse(hospitals.any { it.tier == HospitalRepository.EXCLUDED_TIER })
        // -33.86 gives 0.86 × 60 = 51.6 minutes, then 0.6 × 60 = 36 seconds. The floating point
        // value sits just below that and the seconds are truncated, so 35 is shown.
        assertEquals("33°51'35\"S 151°12'00\"E", HospitalRepository.formatDmsCoords(-33.86, 151.2))

        val touring = TouringPoiDatabase.getInstance(app)
        val explore = touring.queryPortalLayersInBounds(setOf(PortalExploreLayer.BAKERIES, PortalExploreLayer.PUBS), cobar)
        assertEquals("Cobar Bakery", explore.getValue(PortalExploreLayer.BAKERIES).single().name)
        assertEquals("Great Western Hotel", explore.getValue(PortalExploreLayer.PUBS).single().name)
    }

    @Test
    fun garageRigIsStoredInTheUserDatabase() {
        val rig = RigProfile(vehicleGvmKg = 3350.0, caravanAtmKg = 2750.0, rigHeightMeters = 3.1, rigLengthMeters = 13.2)
        val saved = GarageRepository(app).saveVehicle(GarageVehicle(nickname = "Cruiser", rigProfile = rig), makeActive = true)
        // A second repository instance must find the saved vehicle as active, so the choice is
        // persisted rather than held in memory.
        val reopened = GarageRepository(app)
        assertEquals(saved.id, reopened.activeVehicle?.id)
        // totalRoofHeightMeters reads back the 3.1 given as rigHeightMeters.
        assertEquals(3.1, reopened.activeVehicle!!.rigProfile.totalRoofHeightMeters, 0.001)
    }

    @Test
    fun anOfflineMapPackHeaderIsReadAtItsOffsets() {
        // a PMTiles v3 header: gzip, vector tiles, zooms 0 to 14, Australia's bounds, centre at zoom 4
        val header = ByteBuffer.allocate(127).order(ByteOrder.LITTLE_ENDIAN).apply {
            // The 127-byte buffer is the PMTiles v3 header size: magic and version first, then a
            // jump to offset 97 where the compression, tile type and zoom bytes begin.
            put("PMTiles".toByteArray()).put(3).position(97)
            // Bounds are little-endian 32-bit integers holding degrees times ten million, so
            // 1_120_000_000 reads as 112.0.
            put(2).put(2).put(1).put(0).put(14).putInt(1_120_000_000).putInt(-440_000_000).putInt(1_540_000_000).putInt(-100_000_000)
            // The centre zoom byte comes next, followed by the centre longitude and latitude in
            // the same integer form.
            put(4).putInt(1_340_000_000).putInt(-250_000_000)
        }
        val pack = File(app.filesDir, "header.pmtiles").apply { writeBytes(header.array()) }
        val meta = TileMetadataReader.inspect(pack)
        assertEquals(listOf(0, 14, 4), listOf(meta.minZoom, meta.maxZoom, meta.centerZoom))
        assertEquals(listOf(112.0, -44.0, 154.0, -10.0, 134.0, -25.0), listOf(meta.minLon, meta.minLat, meta.maxLon, meta.maxLat, meta.centerLon, meta.centerLat))
        assertEquals("MVT (Vector)", meta.tileType)
    }

    @Test
    fun offlineStatePackDownloadsThroughTheMapEngine() {
        // the phone is on Wi-Fi
        phoneOnWifi(app)
        val manager = OfflineMapDownloadManager(app, AppDatabase.getInstance(app))
        val tasmania = OfflineMapStorage.AUSTRALIAN_STATES.first { it.id == "tas" }
        manager.startOrResumeDownload(tasmania)
        // Idling the main looper a few times lets the queued download callbacks run to completion
        // inside the test.
        repeat(5) { shadowOf(Looper.getMainLooper()).idle() }
        val row = manager.snapshot.value.regions.first { it.region.id == "tas" }
        assertEquals(OfflineRegionDownloadState.COMPLETED, row.state)
        assertNotNull(row.mapLibreRegionId)
        // Completion means the count of completed resources has reached the nonzero required
        // count.
        assertTrue(row.requiredResources > 0 && row.completedResources == row.requiredResources)
    }
}
