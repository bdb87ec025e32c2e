/*
 * Two factories turn LocationManager callbacks into cold flows. Each collection registers its own
 * listener or GNSS callback on the main looper and unregisters it in awaitClose, so nothing stays
 * registered after the collector is cancelled. Location fixes become GpsFrame values, and GNSS
 * status reports become used and total satellite counts. resolveGpsFixStatus is pure: it combines
 * the last frame, the used-satellite count and the current time into a coarse status, and no state
 * is shared between any of these functions.
 */
package studio.calvaro.hitchnav.core.location

import android.content.Context
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

// ── Flow factories ───────────────────────────────────────────────────────────

/**
 * Cold [Flow] of [GpsFrame]s sourced directly from Android [LocationManager].
 *
 * **Provider priority**
 * 1. [LocationManager.GPS_PROVIDER] when enabled.
 * 2. [LocationManager.NETWORK_PROVIDER] when enabled.
 * 3. The first other enabled provider.
 *
 * **Lifecycle**
 * - Registers a listener on the main looper when the flow is collected.
 * - Removes it via [LocationManager.removeUpdates] when the collecting
 *   coroutine is cancelled (via [awaitClose]).
 * - Without a location service or provider, or when the permission is missing
 *   ([SecurityException]), the flow closes without emitting.
 *
 * @param context    Its application context is used.
 * @param intervalMs Minimum time between updates in milliseconds.
 * @param minDistanceMeters Minimum displacement between updates in meters.
 */
fun nativeLocationFrames(
    context: Context,
    intervalMs: Long,
    minDistanceMeters: Float
): Flow<GpsFrame> = callbackFlow {
    val locationManager = context.applicationContext
        .getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    // A missing service and an unresolved provider are handled the same way: the channel closes
    // before any listener exists, so there is nothing to remove later.
    val provider = locationManager?.resolveBestProvider()
    if (locationManager == null || provider == null) {
        close()
        return@callbackFlow
    }

    val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // Location speed is in metres per second, and multiplying by 3.6 gives km/h, so 10 m/s
            // becomes 36.0. Absent fields fall back to speed 0.0, heading NaN, accuracy 5.0 (the
            // GpsFrame default) and a null altitude.
            val frame = GpsFrame(
                latitude = location.latitude,
                longitude = location.longitude,
                speedKmh = if (location.hasSpeed()) location.speed * 3.6 else 0.0,
                heading = if (location.hasBearing()) location.bearing.toDouble() else Double.NaN,
                timestamp = location.time,
                accuracyMeters = if (location.hasAccuracy()) location.accuracy.toDouble() else 5.0,
                altitudeMeters = if (location.hasAltitude()) location.altitude else null
            )
            // trySend does not suspend the main-thread callback; its result is ignored, so a frame
            // the channel cannot take is dropped.
            trySend(frame)
        }

        // Status and provider changes are ignored.
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
        override fun onProviderEnabled(provider: String) = Unit
        override fun onProviderDisabled(provider: String) = Unit
    }

    try {
        // Passing the main looper makes callbacks run on the main thread whatever dispatcher the
        // collector uses.
        locationManager.requestLocationUpdates(
            provider,
            intervalMs,
            minDistanceMeters,
            listener,
            Looper.getMainLooper()
        )
    } catch (_: SecurityException) {
        // Location permission not granted. Close silently.
        close()
        return@callbackFlow
    }

    // This suspends until the collector cancels or the channel closes. runCatching keeps an
    // exception thrown during removal from escaping the cleanup.
    awaitClose {
        runCatching { locationManager.removeUpdates(listener) }
    }
}

/**
 * Cold [Flow] of [GnssSatelliteSnapshot]s sourced from [android.location.GnssStatus.Callback].
 *
 * Emits the used-in-fix and total satellite counts whenever the GNSS receiver
 * reports a new satellite status.
 *
 * Without a location service, or if [LocationManager.registerGnssStatusCallback]
 * throws [SecurityException], the flow closes and no snapshot is emitted.
 */
fun nativeGnssStatusFlow(context: Context): Flow<GnssSatelliteSnapshot> = callbackFlow {
    val locationManager = context.applicationContext
        .getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    if (locationManager == null) {
        close()
        return@callbackFlow
    }

    val callback = object : GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(status: GnssStatus) {
            // Each index below satelliteCount is tested with usedInFix. For example, 12 satellites
            // with 7 in the fix emit (7, 12), and a report with no satellites emits (0, 0).
            val total = status.satelliteCount
            var used = 0
            for (i in 0 until total) {
                if (status.usedInFix(i)) used++
            }
            trySend(GnssSatelliteSnapshot(used, total))
        }
    }

    try {
        locationManager.registerGnssStatusCallback(callback, Handler(Looper.getMainLooper()))
    } catch (_: SecurityException) {
        // Location permission not granted. Close silently.
        close()
        return@callbackFlow
    }

    awaitClose {
        runCatching { locationManager.unregisterGnssStatusCallback(callback) }
    }
}

/**
 * Prefer the GPS_PROVIDER when enabled; fall back to NETWORK_PROVIDER when
 * enabled; finally accept the first other enabled provider, or null.
 */
private fun LocationManager.resolveBestProvider(): String? = when {
    // Each check is wrapped in runCatching, so a throwing check counts as disabled and falls
    // through to the next rule. getProviders(true) lists only enabled providers, and an empty list
    // yields null.
    runCatching { isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false) ->
        LocationManager.GPS_PROVIDER
    runCatching { isProviderEnabled(LocationManager.NETWORK_PROVIDER) }.getOrDefault(false) ->
        LocationManager.NETWORK_PROVIDER
    else -> runCatching { getProviders(true).firstOrNull() }.getOrNull()
}

// ── Telemetry pure functions ─────────────────────────────────────────────────

/**
 * Pure status mapper for the GPS fix state.
 *
 * Resolution order (first match wins):
 * 1. No fix and no satellites used → [GpsFixStatus.SEARCHING].
 * 2. No fix but satellites used → [GpsFixStatus.LOCKED].
 * 3. Fix age > [staleAfterMs] → [GpsFixStatus.SEARCHING].
 * 4. Fix age > [staleAfterMs]/2 and zero satellites used → [GpsFixStatus.SEARCHING].
 * 5. Otherwise → [GpsFixStatus.LOCKED].
 */
fun resolveGpsFixStatus(
    lastFix: GpsFrame?,
    satellitesUsed: Int?,
    nowMs: Long,
    staleAfterMs: Long = 30_000L
): GpsFixStatus {
    // An unknown count is treated as zero used satellites.
    val used = satellitesUsed ?: 0
    if (lastFix == null) {
        return if (used > 0) GpsFixStatus.LOCKED else GpsFixStatus.SEARCHING
    }
    // With the default 30000 ms, a fix 20000 ms old and zero satellites gives SEARCHING, because
    // 20000 exceeds the integer half, 15000. The same fix with 3 satellites gives LOCKED, and at
    // 31000 ms it is SEARCHING regardless. A timestamp later than nowMs gives a negative age and
    // therefore LOCKED.
    val age = nowMs - lastFix.timestamp
    return when {
        age > staleAfterMs -> GpsFixStatus.SEARCHING
        used == 0 && age > staleAfterMs / 2 -> GpsFixStatus.SEARCHING
        else -> GpsFixStatus.LOCKED
    }
}
