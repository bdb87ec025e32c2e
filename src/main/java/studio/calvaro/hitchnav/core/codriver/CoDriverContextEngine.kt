/*
 * Decides when a corridor scan should run and keeps the latest scan result for readers. A caller
 * passes the current fix and speed to shouldRunCorridorScan, runs the scan when it returns true,
 * then reports it through recordScanCompleted. That call stores the position, time and snapshot
 * the next check compares against. Holding a low speed long enough, or turning on camp mode,
 * pauses scanning and sets isPausedForPowerSave, and only reaching the higher resume speed lifts
 * that pause. Detour replies and session resets pass through to the shared advisor.
 */
package studio.calvaro.hitchnav.core.codriver

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Corridor scan scheduler + advisor with power-save pausing, anti-nag, and session state.
 * Stationary periods may pause scanning via [shouldRunCorridorScan].
 */
class CoDriverContextEngine(
    private val advisor: CoDriverAdvisor = CoDriverAdvisor(),
    private val scanDistanceKm: Double = SCAN_DISTANCE_KM,
    private val scanIntervalMs: Long = SCAN_INTERVAL_MS,
    /** Speeds below this count as stationary once held for [parkedPauseDurationMs]. */
    private val parkedSpeedThresholdKmh: Double = PARKED_SPEED_THRESHOLD_KMH,
    private val parkedPauseDurationMs: Long = PARKED_PAUSE_DURATION_MS,
    /** Hysteresis: speed that must be reached before resuming from a parked pause. */
    private val resumeSpeedThresholdKmh: Double = RESUME_SPEED_THRESHOLD_KMH
) {
    private val _latestSnapshot = MutableStateFlow<CorridorLookaheadSnapshot?>(null)
    val latestSnapshot: StateFlow<CorridorLookaheadSnapshot?> = _latestSnapshot.asStateFlow()

    private val _isPausedForPowerSave = MutableStateFlow(false)
    val isPausedForPowerSave: StateFlow<Boolean> = _isPausedForPowerSave.asStateFlow()

    /**
     * NaN marks that no scan has been recorded, so the next unpaused check returns true.
     */
    private var lastScanLat = Double.NaN
    private var lastScanLon = Double.NaN
    private var lastScanAtMs = Long.MIN_VALUE / 2
    /**
     * Marks the start of the current below-threshold stretch; it is null while moving faster or
     * just after resuming.
     */
    private var lowSpeedSinceMs: Long? = null
    private var campModeActive = false

    @Synchronized
    fun setCampMode(enabled: Boolean) {
        campModeActive = enabled
        // Disabling camp mode leaves the pause flag set, so scanning resumes only once speed
        // reaches the resume threshold.
        if (enabled) {
            _isPausedForPowerSave.value = true
        }
    }

    @Synchronized
    fun shouldRunCorridorScan(lat: Double, lon: Double, speedKmh: Double, nowMs: Long = System.currentTimeMillis()): Boolean {
        if (campModeActive) {
            _isPausedForPowerSave.value = true
            return false
        }
        // Treat missing / invalid speed as 0 km/h.
        val safeSpeed = if (speedKmh.isFinite() && speedKmh >= 0) speedKmh else 0.0
        // A hysteresis example with the defaults: 2 km/h from t=0 pauses at t=60000. Later, 8 km/h
        // stays paused, while 12 km/h unpauses and goes on to the distance and time checks.
        if (_isPausedForPowerSave.value) {
            if (safeSpeed < resumeSpeedThresholdKmh) return false
            _isPausedForPowerSave.value = false
            lowSpeedSinceMs = null
        } else if (safeSpeed < parkedSpeedThresholdKmh) {
            val start = lowSpeedSinceMs ?: nowMs.also { lowSpeedSinceMs = it }
            if ((nowMs - start) >= parkedPauseDurationMs) {
                _isPausedForPowerSave.value = true
                return false
            }
        } else {
            // At or above the parked threshold, the low-speed timer starts over the next time
            // speed drops.
            lowSpeedSinceMs = null
        }

        if (lastScanLat.isNaN() || lastScanLon.isNaN()) return true

        // Scanning again needs either 2.5 km moved since the last recorded scan or 45 s elapsed.
        val movedEnough = CorridorLookaheadBuilder.haversineKm(lastScanLat, lastScanLon, lat, lon) >= scanDistanceKm
        val tooLong = (nowMs - lastScanAtMs) >= scanIntervalMs
        return movedEnough || tooLong
    }

    @Synchronized
    fun recordScanCompleted(lat: Double, lon: Double, snapshot: CorridorLookaheadSnapshot, nowMs: Long = System.currentTimeMillis()) {
        lastScanLat = lat
        lastScanLon = lon
        lastScanAtMs = nowMs
        _latestSnapshot.value = snapshot
    }

    /**
     * Plain-English briefing of the latest corridor snapshot.
     * [topic] null = default composite; otherwise narrows the briefing to that topic.
     */
    fun roadAheadBriefing(topic: String? = null): String {
        // This method isn't synchronized; it reads the StateFlow value directly and gives the same
        // prompt when no snapshot exists or the snapshot yields no briefing.
        val snapshot = _latestSnapshot.value
            ?: return "No active corridor scan yet. Start driving or set a route and I'll watch the road ahead."
        return snapshot.formatRoadAheadBriefing(topic)
            ?: "No active corridor scan yet. Start driving or set a route and I'll watch the road ahead."
    }

    /**
     * The advisor guards the offer state with its own lock.
     */
    fun confirmDetour(accepted: Boolean, nowMs: Long = System.currentTimeMillis()): Pair<PendingDetourOffer?, String> =
        advisor.consumeDetourOffer(accepted, nowMs)

    /** Clears scan state, anti-nag, pending detour, and session pause state. */
    @Synchronized
    fun resetSession() {
        lastScanLat = Double.NaN
        lastScanLon = Double.NaN
        lastScanAtMs = Long.MIN_VALUE / 2
        lowSpeedSinceMs = null
        campModeActive = false
        _isPausedForPowerSave.value = false
        _latestSnapshot.value = null
        advisor.resetSession()
    }

    companion object {
        const val SCAN_INTERVAL_MS = 45_000L
        const val SCAN_DISTANCE_KM = 2.5
        const val PARKED_SPEED_THRESHOLD_KMH = 3.0
        const val PARKED_PAUSE_DURATION_MS = 60_000L
        const val RESUME_SPEED_THRESHOLD_KMH = 10.0
    }
}
