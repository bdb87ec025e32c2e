package studio.calvaro.hitchnav.tools.guardian

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.closeHostedScreens
import studio.calvaro.hitchnav.core.guardian.IceMedicalProfile
import studio.calvaro.hitchnav.hosted
import studio.calvaro.hitchnav.phoneOnWifi
import studio.calvaro.hitchnav.screenTexts
import studio.calvaro.hitchnav.tapText
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.waitUntil

@RunWith(RobolectricTestRunner::class)
class GuardianScreensTest {
    @After
    fun closeScreens() = closeHostedScreens()

    private val app = RuntimeEnvironment.getApplication() as HitchNavApp

    @Test
    fun nearestHospitalToBourkeIsListedAndCalled() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        app.locationRepository.startIfPermitted()
        val bourke = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -30.09
            longitude = 145.938
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        assertTrue(waitUntil { gps.simulateLocation(bourke); app.locationRepository.telemetry.value.lastFix != null })

        var dialled: Triple<String, Double?, Double?>? = null
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().hosted()
        activity.setContent {
            HitchNavTheme {
                EmergencyMedicalScreen(
                    hospitalRepository = app.hospitalRepository,
                    nearestSignalFinder = app.nearestSignalFinder,
                    locationRepository = app.locationRepository,
                    guardianState = app.tripGuardianManager.state.value,
                    isOnline = false,
                    onOpenIceCard = {},
                    onOpenGuardianSheet = {},
                    onDialEmergency = { number, lat, lon -> dialled = Triple(number, lat, lon) },
                    onBack = {},
                )
            }
        }
        // Cobar is the nearest hospital, 157 km south in a straight line; the offline flag starts from isOnline
        assertTrue(waitUntil { screenTexts(activity).any { it.startsWith("Rural Hospital · 24h ED · 157 km") } })
        val texts = screenTexts(activity)
        assertEquals("Cobar Health Service", texts[texts.indexOfFirst { it.startsWith("Rural Hospital") } - 1])
        assertTrue(texts.any { it.startsWith("Offline:") })

        tapText(activity, "Call")
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:0268365000", dial.action to dial.dataString)
        tapText(activity, "Dial 000")
        assertEquals(Triple("000", -30.09, 145.938), dialled)
    }

    @Test
    fun offlineMeansNoInternetOrAirplaneMode() {
        assertTrue(isCurrentlyOffline(app))
        phoneOnWifi(app)
        assertFalse(isCurrentlyOffline(app))
        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        assertTrue(isCurrentlyOffline(app))
    }

    @Test
    fun theStatesNumbersComeBeforeTheNationalOnes() {
        val numbers = runBlocking { app.hospitalRepository.queryEmergencyNumbersForState(" nsw ") }
        assertEquals(listOf("132 500", "000", "1800 022 222"), numbers.map { it.phone })
    }

    @Test
    fun iceCardFromItsNotificationShowsTheSavedProfile() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // the first profile with contact details turns the lock-screen card on
        app.tripGuardianManager.updateIceProfile(IceMedicalProfile(fullName = "Sam Driver", bloodType = "O+", emergencyContactPhone = "0400 123 456"))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val opened = Robolectric.buildActivity(IceCardActivity::class.java, shadowOf(notification.contentIntent).savedIntent).setup().hosted()
        val texts = screenTexts(opened)
        assertTrue(listOf("No rig saved", "Sam Driver", "O+", "0400 123 456").all { it in texts })
    }
}
