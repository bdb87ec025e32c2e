/*
 * Checks each road alert the app evaluates against a position: the dusk warning, the low-bridge
 * hazard, the nearest mobile signal, state border crossings, lasting signal loss and the camp
 * storm watch. Most tests call the monitor's evaluate method directly with chosen coordinates and
 * times. The signal-loss test drives Robolectric's telephony shadows instead. The storm test waits
 * on the weather coordinator's state. Spoken output is read back from the speech queue's state.
 */
package studio.calvaro.hitchnav.core.guardian

import android.content.pm.PackageManager
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.StandIn
import studio.calvaro.hitchnav.core.data.ClearanceRepository
import studio.calvaro.hitchnav.core.data.MobileCarrier
import studio.calvaro.hitchnav.core.data.RigPreset
import studio.calvaro.hitchnav.core.data.RigProfile
import studio.calvaro.hitchnav.phoneOnWifi
import studio.calvaro.hitchnav.tools.coverage.MobileCoverageEngine
import studio.calvaro.hitchnav.tools.coverage.SignalTier
import studio.calvaro.hitchnav.waitUntil

/** The per-fix road alerts: dusk, state borders, mobile signal and the camp storm watch. */
@RunWith(RobolectricTestRunner::class)
class RoadAlertsTest {
    private val app = RuntimeEnvironment.getApplication() as HitchNavApp

    /**
     * Gathers everything the speech queue has, is or will be speaking: the active and last
     * utterances first, then the queue. Only the original text is kept, so a test can look for a
     * phrase anywhere in it.
     */
    private fun spoken() = app.speechQueue.state.value
        .let { listOfNotNull(it.activeUtterance, it.lastSpokenUtterance) + it.queuedUtterances }.map { it.originalText }

    @Test
    fun duskWarnsOnceADayInTheHourBeforeSunset() {
        val zone = ZoneId.of("Australia/Brisbane")
        val longreach = -23.44 to 144.25
        // The sunset is worked out for Longreach in the Brisbane zone. The non-null assertion
        // expects a result at that latitude on that day.
        val sunset = DuskWarningMonitor.calculateLocalSunset(longreach.first, longreach.second, LocalDate.of(2026, 12, 18), zone)!!
        assertEquals(19, sunset.hour)
        val at = sunset.toInstant().toEpochMilli()
        val dusk = app.duskWarningMonitor
        fun check(minutesBefore: Long, driving: Boolean = true) =
            dusk.evaluate(longreach.first, longreach.second, driving, enabled = true, nowEpochMs = at - minutesBefore * 60_000, zoneId = zone)
        // Two hours before sunset lies outside the one-hour window. At 30 minutes before while
        // parked, no warning is given because the driving flag is false.
        assertNull(check(120))
        assertNull(check(30, driving = false))
        assertEquals("Sunset in 30 min — wildlife active soon", check(30)!!.bannerText)
        // Ten minutes before sunset is inside the window, but the warning at 30 minutes already
        // used the day's one alert. This assertion depends on the calls running in this order.
        assertNull(check(10))
    }

    @Test
    fun lowBridgeAheadIsFlaggedForATallRigOnly() {
        // the start-up chain loads the bundled clearances; waited for here
        runBlocking { ClearanceRepository.loadMergedHazards(app, app.appDatabase) }
        val hazards = app.passiveHazardMonitor
        val van = RigProfile.defaultForPreset(RigPreset.CARAVAN_4WD)
        // 400 m north of Dubbo's Erskine St rail bridge (3.5 m), heading south at 60 km/h
        fun ahead(rig: RigProfile, navigating: Boolean = false) =
            hazards.evaluate(-32.2444, 148.6040, 60.0, 180.0, 10.0, navigating, enabled = true, rigProfile = rig)
        // The preset van's default height raises no alert at this bridge; a height of 3.6 m, above
        // the bridge's 3.5 m, does.
        assertNull(ahead(van))
        val alert = ahead(van.copy(rigHeightMeters = 3.6))!!
        assertEquals("clr-5003" to true, alert.hazard.id to alert.isHeightBreach)
        // the route's own checks cover it while navigating, and it is not repeated at once
        assertNull(ahead(van.copy(rigHeightMeters = 3.6), navigating = true))
        // The navigating call must come first. After it, the same non-navigating query stays
        // silent, because the hazard was just flagged.
        assertNull(ahead(van.copy(rigHeightMeters = 3.6)))
    }

    @Test
    fun nearestSignalIsTheClosestCoveredCellElseTheHospitalTown() = runBlocking {
        assertTrue(MobileCoverageEngine.ensureLoaded(app))
        // in Cobar Telstra covers it and Optus does not
        val cobar = MobileCoverageEngine.evaluateLocation(-31.4990, 145.8420)
        assertEquals(SignalTier.OUTDOOR_4G, cobar.perCarrier[MobileCarrier.TELSTRA])
        assertEquals(SignalTier.NO_SIGNAL, cobar.perCarrier[MobileCarrier.OPTUS])
        // 50 km west of Cobar the Cobar cell is the nearest signal, to the east
        fun nearestFrom(lat: Double, lon: Double) = runBlocking {
            // The nearest hospital is looked up first and handed to the finder, which falls back
            // to that hospital's town when no covered cell is in reach.
            app.nearestSignalFinder.findNearestSignal(lat, lon, app.hospitalRepository.queryNearestHospitals(lat, lon, 1).firstOrNull())
        }
        val west = nearestFrom(-31.50, 145.30)!!
        assertEquals(Triple("Telstra coverage", "East", true), Triple(west.carrierLabel, west.compassDirection, west.fromCoverageDb))
        // out past Wilcannia no cell is within reach: the nearest hospital's town stands in
        val far = nearestFrom(-31.60, 143.00)!!
        assertEquals("Broken Hill" to false, far.towardPlace to far.fromCoverageDb)
    }

    @Test
    fun crossingIntoAStateIsAnnouncedOncePerDirection() {
        val border = app.stateBorderMonitor
        val goondiwindi = -28.55 to 150.31
        val boggabilla = -28.90 to 150.31
        // The first fix has no earlier state to compare with, so no crossing is reported.
        assertNull(border.onLocationUpdate(goondiwindi.first, goondiwindi.second))
        val intoNsw = border.onLocationUpdate(boggabilla.first, boggabilla.second)!!
        assertEquals(AuStateCode.QLD to AuStateCode.NSW, intoNsw.fromState to intoNsw.toState)
        assertEquals("Welcome to ${AuStateCode.NSW.displayName}", intoNsw.headline)
        // Going back north into Queensland is a new direction and is announced. The second entry
        // into New South Wales is not announced again.
        assertNotNull(border.onLocationUpdate(goondiwindi.first, goondiwindi.second))
        assertNull(border.onLocationUpdate(boggabilla.first, boggabilla.second))
        // the Barkly Highway enters Queensland at Camooweal, west of the South Australian line
        border.reset()
        assertNull(border.onLocationUpdate(-19.90, 137.90))
        assertEquals(AuStateCode.QLD, border.onLocationUpdate(-19.92, 138.12)!!.toState)
    }

    @Test
    fun signalLossIsSpokenOnlyWhenItLasts() {
        // The shadowed phone needs the telephony feature, a ready SIM, a GSM type and the
        // phone-state permission before the signal monitor can read the service state.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        val phone = app.getSystemService(TelephonyManager::class.java)
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY)
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM)
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE)
        fun service(state: Int) = shadowOf(phone).setServiceState(ServiceState().apply { this.state = state })
        app.mobileSignalMonitor.setMonitoringActive(true)
        service(ServiceState.STATE_IN_SERVICE)
        // a drop shorter than the 20 s window is forgiven; one that lasts is spoken
        service(ServiceState.STATE_OUT_OF_SERVICE)
        service(ServiceState.STATE_IN_SERVICE)
        // Waiting 21 s, just past the 20 s window, shows that the short drop never produced the
        // phrase. The negated result means the wait timed out.
        assertTrue(!waitUntil(21_000) { "Mobile signal lost" in spoken() })
        service(ServiceState.STATE_OUT_OF_SERVICE)
        assertTrue(waitUntil { "Mobile signal lost" in spoken() })
    }

    @Test
    fun campStormWatchWarnsOfATrackedCellHeadingForCamp() {
        StandIn.ensureRunning()
        StandIn.reset()
        phoneOnWifi(app)
        val weather = app.weatherRiskCoordinator
        // parked on the Darling near the storm's 30-minute track
        weather.updateDrivingContext(-30.6, 146.8, headingDeg = null, speedKmh = 0.0, route = null, rigProfile = null)
        weather.setCampWatchEnabled(true)
        // The approaching storms are filled in asynchronously after the watch is enabled, so the
        // test polls the state rather than reading it once.
        assertTrue(waitUntil { weather.state.value.campAssessment?.approachingStorms?.isNotEmpty() == true })
        assertEquals("cell-1", weather.state.value.campAssessment!!.approachingStorms.single().stormId)
        assertTrue(waitUntil { spoken().any { it.startsWith("Camp Storm Watch: a tracked") } })
    }
}
