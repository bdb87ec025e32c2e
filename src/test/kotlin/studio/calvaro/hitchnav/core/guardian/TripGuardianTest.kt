/*
 * Drives the trip guardian through its outside triggers and checks the resulting state,
 * notifications and server-side records. The triggers are the deadline alarm, a contact
 * verification by code, GPS fixes, a battery broadcast, a charging broadcast and network return.
 * Robolectric shadows stand in for the system services: alarms are fired by hand, and network
 * callbacks are invoked directly. The StandIn server's stored collections are read to see what the
 * guardian sent. Several tests reset that server first, so counts start from zero.
 */
package studio.calvaro.hitchnav.core.guardian

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.os.BatteryManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.StandIn
import studio.calvaro.hitchnav.gpsFixAt
import studio.calvaro.hitchnav.gpsStartedWithoutMainActivity
import studio.calvaro.hitchnav.phoneOnWifi
import studio.calvaro.hitchnav.startWorkManager
import studio.calvaro.hitchnav.waitUntil

@RunWith(RobolectricTestRunner::class)
class TripGuardianTest {
    private val app = RuntimeEnvironment.getApplication() as HitchNavApp

    @Test
    fun missedCheckInFiresTheDeadlineAlarm() {
        startWorkManager()
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val guardian = app.tripGuardianManager
        guardian.setTripGuardianEnabled(true)
        val deadline = guardian.state.value.deadlineUtcMs
        assertTrue(deadline > System.currentTimeMillis())

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Enabling the guardian schedules an alarm asynchronously for exactly the deadline held in
        // state; the test waits until it appears.
        assertTrue(waitUntil { alarms.scheduledAlarms.any { it.triggerAtTime == deadline } })
        // The shadow does not fire alarms by itself, so the alarm's pending intent is sent here to
        // play the missed deadline.
        alarms.scheduledAlarms.first { it.triggerAtTime == deadline }.operation!!.send()
        assertTrue(waitUntil { guardian.state.value.status == GuardianStatus.OVERDUE_GRACE })
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // The overdue notification's title is read from the standard extras key that Android fills
        // from the notification's title.
        assertTrue(posted.any { it.extras.getString("android.title") == "Trip Guardian check-in overdue" })

        // extending moves the deadline two hours on and leaves the overdue state
        guardian.extendTwoHours()
        assertTrue(guardian.state.value.status in setOf(GuardianStatus.ACTIVE, GuardianStatus.QUEUED_OFFLINE))
        // Two hours is 2 × 3,600,000 = 7,200,000 ms, added to the old deadline rather than to the
        // current time.
        assertEquals(deadline + 2 * 3_600_000L, guardian.state.value.deadlineUtcMs)
    }

    @Test
    fun verifiedContactReceivesHeartbeats() = runBlocking {
        StandIn.ensureRunning()
        StandIn.reset()
        phoneOnWifi(app)
        startWorkManager()
        val guardian = app.tripGuardianManager
        // Requesting verification makes the server place a code in its outbox; confirming it is
        // what marks the contact as verified.
        assertTrue(guardian.requestContactVerification("Sam Driver", "Alex Driver", "Alex@example.com").ok)
        assertTrue(guardian.state.value.verificationPending)
        // a wrong code is refused with the server's reason; the emailed one verifies the contact
        assertEquals("That code does not match", guardian.confirmContactCode("000000").errorMessage)
        val emailed = StandIn.stored("guardian-api.example", "outbox").getJSONObject(0)
        // The stored recipient is the lowercased form of the address that was given.
        assertEquals("alex@example.com", emailed.getString("to"))
        assertTrue(guardian.confirmContactCode(emailed.getString("code")).ok)

        // the phone's GPS fix reaches the guardian through the app
        gpsStartedWithoutMainActivity(app)
        assertTrue(gpsFixAt(app, -23.698, 133.8807))
        // The fix travels from the GPS service into the guardian's own store; the test waits for
        // the stored latitude to match.
        assertTrue(waitUntil { TripGuardianStore(app).loadLastKnownFix()?.lat == -23.698 })
        guardian.setTripGuardianEnabled(true)
        // Heartbeats begin only once the guardian is enabled with a verified contact and a known
        // fix.
        assertTrue(waitUntil { StandIn.stored("guardian-api.example", "heartbeats").length() > 0 })
        val heartbeat = StandIn.stored("guardian-api.example", "heartbeats").getJSONObject(0)
        assertEquals(-23.698, heartbeat.getDouble("lat"), 1e-6)
        assertFalse(heartbeat.getString("deadline_utc").isBlank())

        // the phone's battery drops to 10 %: a last-gasp heartbeat goes out
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 10)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING))
        // A level of 10 on a scale of 100 while discharging should produce a heartbeat tagged as
        // the low-battery trigger, alongside any earlier ones.
        assertTrue(waitUntil {
            val beats = StandIn.stored("guardian-api.example", "heartbeats")
            (0 until beats.length()).any { beats.getJSONObject(it).getString("trigger") == "LOW_BATTERY_12PCT" }
        })
    }

    @Test
    fun pluggingInChecksInSilently() {
        startWorkManager()
        val guardian = app.tripGuardianManager
        guardian.setTripGuardianEnabled(true)
        // the charger goes in: WorkManager's charging constraint is met and the proof of life is recorded
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 60)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC))
        // The sticky broadcast leaves a charging battery state in place so WorkManager's
        // constraint sees it. The charging action then tells the listeners that the phone is
        // charging.
        app.sendBroadcast(Intent(BatteryManager.ACTION_CHARGING))
        assertTrue(waitUntil { guardian.state.value.lastTrigger == "CHARGING_CONNECTED" })
    }

    @Test
    fun checkInMadeWithoutSignalIsSentWhenTheNetworkReturns() = runBlocking {
        StandIn.ensureRunning()
        StandIn.reset()
        startWorkManager()
        val guardian = app.tripGuardianManager
        assertTrue(guardian.requestContactVerification("Sam Driver", "Alex Driver", "alex@example.com").ok)
        assertTrue(guardian.confirmContactCode(StandIn.stored("guardian-api.example", "outbox").getJSONObject(0).getString("code")).ok)
        // A location tick gives the guardian a position to report before the check-in.
        guardian.onLocationTick(-23.698, 133.8807)
        // no signal: the check-in waits in the offline queue
        guardian.recordManualCheckIn()
        // No Wi-Fi has been set up yet, so the check-in is held and nothing reaches the server.
        assertEquals(GuardianStatus.QUEUED_OFFLINE, guardian.state.value.status)
        assertEquals(0, StandIn.stored("guardian-api.example", "heartbeats").length())
        // Wi-Fi comes up, as Android tells WorkManager: the queued heartbeat goes out
        phoneOnWifi(app)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // The shadow does not announce the new network, so each registered callback is told of it
        // by hand. Availability comes before the capabilities, in the order Android uses.
        shadowOf(cm).networkCallbacks.forEach {
            it.onAvailable(cm.activeNetwork!!)
            it.onCapabilitiesChanged(cm.activeNetwork!!, cm.getNetworkCapabilities(cm.activeNetwork)!!)
        }
        assertTrue(waitUntil { StandIn.stored("guardian-api.example", "heartbeats").length() == 1 })
        assertTrue(waitUntil { guardian.state.value.status == GuardianStatus.ACTIVE })
    }
}
