/*
 * Maintains one StateFlow of GPS telemetry built from permission state, provider availability, a
 * seeded last-known fix and two live collectors. startIfPermitted checks permission, then whether
 * the GPS or network provider is enabled. If either check fails, it cancels the collectors and
 * publishes NO_PERMISSION or DISABLED. If both collectors are already running, it returns early.
 * Otherwise it seeds a cached fix, then restarts both collectors: location frames set LOCKED and
 * replace lastFix, while GNSS updates store satellite counts and recompute status through
 * resolveGpsFixStatus. stop cancels both jobs but leaves the last snapshot published.
 */
package studio.calvaro.hitchnav.core.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class LocationRepository(context: Context) {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps a failure in one collector from cancelling the scope or the other
     * collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * At construction the status reflects only permission, not provider state.
     */
    private val _telemetry = MutableStateFlow(
        GpsTelemetrySnapshot(
            status = resolveInitialStatus()
        )
    )
    val telemetry: StateFlow<GpsTelemetrySnapshot> = _telemetry.asStateFlow()

    private var locationJob: Job? = null
    private var gnssJob: Job? = null

    fun hasLocationPermission(): Boolean {
        val fineGranted = ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarseGranted = ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Either permission is enough, so a coarse-only grant still starts both collectors.
        return fineGranted || coarseGranted
    }

    fun startIfPermitted() {
        if (!hasLocationPermission()) {
            stop()
            _telemetry.value = GpsTelemetrySnapshot(
                status = GpsFixStatus.NO_PERMISSION
            )
            return
        }

        val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        // runCatching and the null-safe call turn a thrown exception or a missing service into
        // false, which reads as disabled.
        val gpsEnabled = runCatching { locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true }
            .getOrDefault(false)
        val networkEnabled = runCatching { locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true }
            .getOrDefault(false)
        if (!gpsEnabled && !networkEnabled) {
            stop()
            _telemetry.value = GpsTelemetrySnapshot(
                status = GpsFixStatus.DISABLED
            )
            return
        }

        // Both jobs must be active to skip; if only one has ended, both are cancelled and
        // relaunched so neither ever runs twice.
        val hasActiveJobs = locationJob?.isActive == true && gnssJob?.isActive == true
        if (hasActiveJobs) {
            return
        }

        stop()
        // Seeding runs after stop and before the collectors launch, so a cached position is
        // available before the first live frame.
        seedLastKnownLocation(locationManager)
        // The previous snapshot may still say DISABLED or NO_PERMISSION, so status is recomputed
        // from the fix and satellite count now held.
        _telemetry.update { current ->
            current.copy(
                status = resolveGpsFixStatus(current.lastFix, current.satellitesUsed, System.currentTimeMillis())
            )
        }
        locationJob = scope.launch {
            nativeLocationFrames(
                context = appContext,
                intervalMs = 1000L,
                minDistanceMeters = 0f
            ).collect { frame ->
                _telemetry.update {
                    // Any delivered frame counts as LOCKED whatever the satellite count, unlike
                    // GNSS updates, which go through resolveGpsFixStatus.
                    it.copy(
                        status = GpsFixStatus.LOCKED,
                        lastFix = frame
                    )
                }
            }
        }

        gnssJob = scope.launch {
            nativeGnssStatusFlow(appContext).collect { status ->
                _telemetry.update {
                    // Status is derived from the new satellite count, not the stale one in the
                    // snapshot.
                    val satellitesUsed = status.satellitesUsed
                    it.copy(
                        status = resolveGpsFixStatus(
                            lastFix = it.lastFix,
                            satellitesUsed = satellitesUsed,
                            nowMs = System.currentTimeMillis()
                        ),
                        satellitesUsed = satellitesUsed,
                        satellitesInView = status.satellitesInView
                    )
                }
            }
        }
    }

    fun stop() {
        locationJob?.cancel()
        gnssJob?.cancel()
        locationJob = null
        gnssJob = null
    }

    @SuppressLint("MissingPermission")
    private fun seedLastKnownLocation(locationManager: LocationManager?) {
        // Skipped when a fix already exists, so cached data never replaces a live or earlier
        // seeded frame.
        if (locationManager == null || _telemetry.value.lastFix != null) return
        val nowMs = System.currentTimeMillis()
        val gpsLast = runCatching { locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) }.getOrNull()
        val candidates = buildList {
            add(gpsLast)
            add(runCatching { locationManager.getLastKnownLocation(LocationManager.FUSED_PROVIDER) }.getOrNull())
            add(runCatching { locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) }.getOrNull())
            add(runCatching { locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER) }.getOrNull())
        }.filterNotNull()

        // A network fix 90 s old with 30 m accuracy passes; one 150 s old, or with 60 m accuracy,
        // or with no accuracy at all, is dropped.
        val fallbackCandidates = candidates.filter { candidate ->
            candidate.latitude.isFinite() &&
                candidate.longitude.isFinite() &&
                !(candidate.latitude == 0.0 && candidate.longitude == 0.0) &&
                nowMs - candidate.time < SEED_FALLBACK_MAX_AGE_MS &&
                candidate.hasAccuracy() &&
                candidate.accuracy <= SEED_FALLBACK_MAX_ACCURACY_M
        }

        // Prefer the GPS fix; otherwise take the newest fresh, accurate fix from the other providers.
        val seed = when {
            // The GPS fix bypasses the age and accuracy limits; it only needs finite coordinates
            // other than exactly 0,0.
            isUsableSeed(gpsLast) -> gpsLast
            else -> fallbackCandidates.maxByOrNull { it.time }
        } ?: return

        // Speed goes from m/s to km/h (10 m/s becomes 36 km/h); a missing bearing becomes NaN and
        // a missing accuracy 25 m, which only a GPS seed can lack.
        val frame = GpsFrame(
            latitude = seed.latitude,
            longitude = seed.longitude,
            speedKmh = if (seed.hasSpeed()) (seed.speed * 3.6).toDouble() else 0.0,
            heading = if (seed.hasBearing()) seed.bearing.toDouble() else Double.NaN,
            timestamp = seed.time,
            accuracyMeters = if (seed.hasAccuracy()) seed.accuracy.toDouble() else 25.0
        )
        // The null check is repeated inside the atomic update so a frame written since the first
        // check is kept rather than overwritten.
        _telemetry.update { current ->
            if (current.lastFix != null) {
                current
            } else {
                current.copy(
                    status = resolveGpsFixStatus(
                        lastFix = frame,
                        satellitesUsed = current.satellitesUsed,
                        nowMs = nowMs
                    ),
                    lastFix = frame
                )
            }
        }
    }

    private fun isUsableSeed(location: Location?): Boolean {
        if (location == null) return false
        return location.latitude.isFinite() &&
            location.longitude.isFinite() &&
            !(location.latitude == 0.0 && location.longitude == 0.0)
    }

    private fun resolveInitialStatus(): GpsFixStatus {
        if (!hasLocationPermission()) {
            return GpsFixStatus.NO_PERMISSION
        }
        return GpsFixStatus.SEARCHING
    }

    companion object {
        // Keep fallback seed conservative: prefer recency, and avoid using weak/stale points.
        private const val SEED_FALLBACK_MAX_AGE_MS = 2 * 60_000L
        private const val SEED_FALLBACK_MAX_ACCURACY_M = 50f
    }
}
