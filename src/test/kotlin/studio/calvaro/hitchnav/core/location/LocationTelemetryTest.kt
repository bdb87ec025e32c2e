/*
 * Checks that the location repository reports no permission until fine location is granted, then
 * turns a GPS fix into telemetry. It records a locked status, and a frame holding the latitude and
 * the speed in km/h.
 */
package studio.calvaro.hitchnav.core.location

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.waitUntil

@RunWith(RobolectricTestRunner::class)
class LocationTelemetryTest {
    private val app = RuntimeEnvironment.getApplication() as HitchNavApp

    @Test
    fun gpsFixesBecomeTelemetry() {
        // Starting without permission leaves the status at no permission rather than searching.
        assertEquals(GpsFixStatus.NO_PERMISSION, app.locationRepository.also { it.startIfPermitted() }.telemetry.value.status)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        app.locationRepository.startIfPermitted()
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -23.698
            longitude = 133.8807
            speed = 25f
            bearing = 350f
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        // the collector registers its listener in the background: the phone keeps reporting fixes
        assertTrue(waitUntil {
            gps.simulateLocation(fix)
            app.locationRepository.telemetry.value.lastFix != null
        })
        val frame = app.locationRepository.telemetry.value.lastFix!!
        assertEquals(GpsFixStatus.LOCKED, app.locationRepository.telemetry.value.status)
        // A speed of 25 m/s in the fix becomes 25 × 3.6 = 90 km/h in the frame.
        assertEquals(-23.698 to 90.0, frame.latitude to frame.speedKmh)
    }
}
