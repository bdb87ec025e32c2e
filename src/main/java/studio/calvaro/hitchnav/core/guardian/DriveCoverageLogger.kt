/*
 * Decides whether a coverage observation should be written while driving. It first debounces raw
 * signal readings into a stable state, then filters on sharing, carrier, speed, GPS accuracy and
 * grid cell. onRawSignalState must be fed readings before shouldLogObservation can return
 * non-null, because the stable state starts as UNKNOWN.
 */
package studio.calvaro.hitchnav.core.guardian

import studio.calvaro.hitchnav.core.data.MobileCarrier
import studio.calvaro.hitchnav.tools.coverage.CoverageTruthStore

/**
 * Stability-gated coverage logging, keyed by grid cell, carrier and antenna state.
 */
class DriveCoverageLogger(
    private val minStableMs: Long = 8_000L,
    private val cellCooldownMs: Long = 15 * 60_000L,
    private val minSpeedKmh: Double = 20.0,
    private val maxAccuracyMeters: Double = 50.0,
) {
    private var stableState: CellularSignalState = CellularSignalState.UNKNOWN
    private var stableSinceMs: Long = 0L
    private val lastLoggedByCell = HashMap<String, Long>()

    fun onRawSignalState(rawState: CellularSignalState, nowMs: Long) {
        // UNKNOWN readings are dropped, so a brief gap keeps the last known state and its timer.
        if (rawState == CellularSignalState.UNKNOWN) return
        if (rawState != stableState) {
            stableState = rawState
            stableSinceMs = nowMs
        }
    }

    /**
     * @return null when no observation should be written; otherwise whether the signal was [CellularSignalState.CONNECTED].
     */
    fun shouldLogObservation(
        sharingEnabled: Boolean,
        carrier: MobileCarrier?,
        extAntenna: Boolean,
        lat: Double,
        lon: Double,
        speedKmh: Double,
        accuracyMeters: Double,
        nowMs: Long,
    ): Boolean? {
        if (!sharingEnabled || carrier == null) return null
        if (speedKmh < minSpeedKmh) return null
        if (accuracyMeters <= 0.0 || accuracyMeters >= maxAccuracyMeters) return null
        if (stableState == CellularSignalState.UNKNOWN) return null
        // For example, if the state changed to NO_SIGNAL at 100000 ms, a call at 105000 returns
        // null and one at 108000 passes with the default 8000 ms.
        if (nowMs - stableSinceMs < minStableMs) return null

        val gx = CoverageTruthStore.gridX(lon)
        val gy = CoverageTruthStore.gridY(lat)
        if (!CoverageTruthStore.isValidAustralianGrid(gx, gy)) return null

        val cellKey = "${carrier.name}:${if (extAntenna) 1 else 0}:$gx:$gy"
        val last = lastLoggedByCell[cellKey]
        if (last != null && nowMs - last < cellCooldownMs) return null
        // The time is stored before returning, so a repeat for the same carrier, antenna flag and
        // cell within 900000 ms returns null.
        lastLoggedByCell[cellKey] = nowMs
        return stableState == CellularSignalState.CONNECTED
    }

    fun reset() {
        // Cooldowns in lastLoggedByCell survive a reset.
        stableState = CellularSignalState.UNKNOWN
        stableSinceMs = 0L
    }
}
