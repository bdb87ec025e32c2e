/*
 * Checks that a free-drive recording starts only with location permission and follows GPS fixes
 * through its foreground service. A recording adds up the distance and is saved to the user
 * database when stopped. The repository asks for the service, which the test then creates through
 * Robolectric. Fixes are fed through the shadowed location manager while the main looper clock is
 * moved on.
 */
package studio.calvaro.hitchnav.core.location

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.waitUntil

@RunWith(RobolectricTestRunner::class)
class FreeDriveRecordingTest {
    private val app = RuntimeEnvironment.getApplication() as HitchNavApp

    @Test
    fun recordedTripIsSavedWithItsDistance() {
        val trips = app.freeDriveTripRepository
        // Without fine-location permission, starting is refused and reports false.
        assertEquals(false, trips.startRecording())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertTrue(trips.startRecording())

        // Android starts the foreground service the repository asked for
        val started = shadowOf(app).nextStartedService
        assertEquals(FreeDriveRecordingService::class.java.name, started.component?.className)
        // Robolectric only records the start request, so the service is created and started here
        // by hand.
        Robolectric.buildService(FreeDriveRecordingService::class.java, started).create().startCommand(0, 1)

        // five fixes 500 m apart northwards along the Stuart Hwy, 20 s apart (90 km/h)
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        val t0 = System.currentTimeMillis()
        for (i in 0..4) {
            // Each step moves the main looper 20 s on, matching the fixes' 20 s spacing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
            val fix = Location(LocationManager.GPS_PROVIDER).apply {
                // Each step is 0.0045° of latitude, about 0.5 km. Four gaps give 2.0 km; 500 m in
                // 20 s is 25 m/s.
                latitude = -23.70 + i * 0.0045
                longitude = 133.8807
                speed = 25f
                accuracy = 5f
                time = t0 + i * 20_000L
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            }
            // The fix is sent again on each poll until the point count grows, because the listener
            // may not be registered yet.
            assertTrue(waitUntil {
                gps.simulateLocation(fix)
                trips.state.value.pointCount > i
            })
        }
        // The distance must match the four 0.5 km gaps to within 0.05 km.
        assertEquals(2.0, trips.state.value.distanceKm, 0.05)
        val message = trips.stopAndSaveRecording()
        assertTrue(message, message.startsWith("Saved 2.0 km free-drive trip"))
        assertTrue(waitUntil {
            app.userDatabase.readableDatabase.rawQuery("SELECT distance_km FROM free_drive_trips", null)
                .use { it.moveToFirst() && it.getDouble(0) in 1.95..2.05 }
        })
    }
}
