/*
 * Robolectric tests of the emergency and trip guardian features: the nearest-hospital screen with
 * its dial actions, offline detection, the order of emergency numbers, the ICE card opened from
 * its notification, and the guardian sheet's check-in and contact verification. Location comes
 * from gpsStartedWithoutMainActivity and gpsFixAt, and connectivity from phoneOnWifi and the
 * airplane-mode setting. The screens receive callbacks that are wired to app.tripGuardianManager
 * or to local captures, so each test checks results in the manager's state flow, in Robolectric
 * shadows of NotificationManager, AlarmManager and started activities, or in records that StandIn
 * has stored.
 */
package studio.calvaro.hitchnav.tools.guardian

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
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
import studio.calvaro.hitchnav.StandIn
import studio.calvaro.hitchnav.closeHostedScreens
import studio.calvaro.hitchnav.core.guardian.IceMedicalProfile
import studio.calvaro.hitchnav.core.location.GpsFrame
import studio.calvaro.hitchnav.gpsFixAt
import studio.calvaro.hitchnav.gpsStartedWithoutMainActivity
import studio.calvaro.hitchnav.hosted
import studio.calvaro.hitchnav.phoneOnWifi
import studio.calvaro.hitchnav.screenTexts
import studio.calvaro.hitchnav.startWorkManager
import studio.calvaro.hitchnav.tapText
import studio.calvaro.hitchnav.typeInto
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.waitUntil

@RunWith(RobolectricTestRunner::class)
class GuardianScreensTest {
    /**
     * Closes the activities hosted by each test before the next test starts.
     */
    @After
    fun closeScreens() = closeHostedScreens()

    private val app = RuntimeEnvironment.getApplication() as HitchNavApp

    /**
     * Places a fix at Bourke, checks that the nearest hospital, its distance and the offline
     * notice are listed, then checks both the hospital's Call button and the Dial 000 button.
     */
    @Test
    fun nearestHospitalToBourkeIsListedAndCalled() {
        gpsStartedWithoutMainActivity(app)
        // gpsFixAt reports whether the fix was delivered, and the distance asserted below is
        // measured from this point.
        assertTrue(gpsFixAt(app, -30.09, 145.938))

        // Captures the arguments of onDialEmergency, so the test can see which number and
        // coordinates the screen passes on.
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
        // On the screen a hospital's name is the text just before its "Rural Hospital" line, so
        // the text found at that index minus one is the name.
        assertEquals("Cobar Health Service", texts[texts.indexOfFirst { it.startsWith("Rural Hospital") } - 1])
        // isOnline = false is passed in, so the screen shows its offline notice without any
        // connectivity change.
        assertTrue(texts.any { it.startsWith("Offline:") })

        tapText(activity, "Call")
        // Call starts an ACTION_DIAL intent itself rather than going through onDialEmergency, so
        // the shadow application's next started activity is inspected.
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:0268365000", dial.action to dial.dataString)
        tapText(activity, "Dial 000")
        // Dial 000 goes through the callback and passes the current fix, so the Triple holds the
        // number together with the Bourke coordinates from above.
        assertEquals(Triple("000", -30.09, 145.938), dialled)
    }

    /**
     * isCurrentlyOffline is true with no network, false once the phone is on Wi-Fi, and true again
     * when airplane mode is on, even with Wi-Fi still set.
     */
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
        // The state code is padded and in lower case, so the query has to trim it and ignore case
        // to find the state's numbers.
        val numbers = runBlocking { app.hospitalRepository.queryEmergencyNumbersForState(" nsw ") }
        // The state's own number comes first, followed by the two national numbers in this order.
        assertEquals(listOf("132 500", "000", "1800 022 222"), numbers.map { it.phone })
    }

    @Test
    fun iceCardFromItsNotificationShowsTheSavedProfile() {
        // Notifications need this permission to be posted, and without them the lock-screen ICE
        // card cannot be found below.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // no rig in the garage, whose user database outlives each test
        app.garageRepository.state.value.vehicles.forEach { app.garageRepository.deleteVehicle(it.id) }
        // the first profile with contact details turns the lock-screen card on
        app.tripGuardianManager.updateIceProfile(IceMedicalProfile(fullName = "Sam Driver", bloodType = "O+", emergencyContactPhone = "0400 123 456"))
        // single() fails if no notification or more than one was posted, so exactly one ICE
        // notification has to exist.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // Launches IceCardActivity with the intent that the notification's PendingIntent carries,
        // as tapping the notification would.
        val opened = Robolectric.buildActivity(IceCardActivity::class.java, shadowOf(notification.contentIntent).savedIntent).setup().hosted()
        val texts = screenTexts(opened)
        // The card has to show the saved name, blood type and contact phone, and "No rig saved"
        // because the garage was emptied above.
        assertTrue(listOf("No rig saved", "Sam Driver", "O+", "0400 123 456").all { it in texts })
    }

    /**
     * Checks in from the guardian sheet, confirms that a deadline and an alarm at exactly that
     * time are set, then sends and confirms a contact verification code.
     */
    @Test
    fun aCheckInFromTheSheetIsScheduledAndTheContactVerified() {
        StandIn.ensureRunning()
        StandIn.reset()
        phoneOnWifi(app)
        // The guardian manager's background work is scheduled through WorkManager, so it is
        // started for this test.
        startWorkManager()
        val guardian = app.tripGuardianManager
        // One fixed GpsFrame is used both as the sheet's gpsFix and by the check-in and snooze
        // callbacks, so every action sees the same position.
        val fix = GpsFrame(-31.4990, 145.8420, 0.0, 0.0)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().hosted()
        activity.setContent {
            HitchNavTheme {
                // wired to the guardian manager as the sheet's parameters name it
                TripGuardianSheet(
                    state = guardian.state.collectAsState().value,
                    gpsFix = fix,
                    onToggleMaster = { guardian.setTripGuardianEnabled(it) },
                    onToggleSafeZoneAutoSnooze = { guardian.setSafeZoneAutoSnoozeEnabled(it) },
                    onManualCheckIn = { mode, note -> guardian.recordManualCheckIn(mode, note, fix) },
                    onSnoozeHereUntilLeave = { guardian.snoozeHereUntilILeave(fix.latitude, fix.longitude) },
                    onSaveReturnNote = { guardian.updateExpectedReturnNote(it) },
                    onSetHomeBase = { it?.let(guardian::updateHomeBase) },
                    onSendVerifyCode = guardian::requestContactVerification,
                    onConfirmCode = guardian::confirmContactCode,
                    onSendTestAlert = guardian::sendTestAlert,
                    onOpenMedicalSos = {},
                    onOpenIceCard = {},
                    onDismiss = {},
                )
            }
        }
        tapText(activity, "CHECK IN NOW")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The check-in has to set a deadline in the future, which is polled because the state
        // updates after the tap.
        assertTrue(waitUntil { guardian.state.value.deadlineUtcMs > System.currentTimeMillis() })
        // An alarm is expected at exactly the deadline held in the guardian state, not merely at
        // some later time.
        assertTrue(waitUntil { alarms.scheduledAlarms.any { it.triggerAtTime == guardian.state.value.deadlineUtcMs } })

        typeInto(activity, "Your name", "Sam Driver")
        typeInto(activity, "Emergency contact name", "Alex Driver")
        typeInto(activity, "Contact email", "alex@example.com")
        tapText(activity, "SEND 6-DIGIT CODE")
        // The code field appears only after a code has been sent, so waiting for it shows that the
        // send went through.
        assertTrue(waitUntil { "6-digit code" in screenTexts(activity) })
        // The code is read from the first record in StandIn's outbox, so the test types the same
        // code that was sent.
        typeInto(activity, "6-digit code", StandIn.stored("guardian-api.example", "outbox").getJSONObject(0).getString("code"))
        tapText(activity, "CONFIRM CONTACT")
        assertTrue(waitUntil { guardian.state.value.contactVerified })
    }
}

