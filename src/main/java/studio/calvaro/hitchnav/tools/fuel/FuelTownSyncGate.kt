/*
 * Decides whether a town's loaded stations need a fresh price sync, judging only the rows
 * themselves against the clock.
 */
package studio.calvaro.hitchnav.tools.fuel

import studio.calvaro.hitchnav.core.data.RankedFuelStation

/**
 * True when a price sync should run for the [loaded] stations:
 *
 * 1. empty result;
 * 2. any row lacks [RankedFuelStation.netPriceCents];
 * 3. any row has a `ga-fuel-` id prefix;
 * 4. every row's [RankedFuelStation.updatedAtMs] is at least
 *    [staleAfterMs] old (30 minutes by default).
 */
internal object FuelTownSyncGate {
    fun shouldSync(
        loaded: List<RankedFuelStation>,
        nowMs: Long = System.currentTimeMillis(),
        staleAfterMs: Long = 30 * 60 * 1000L,
    ): Boolean {
        // Conditions short-circuit left to right; the staleness check uses all, so a single row
        // updated 10 minutes ago, against the 30-minute default of 1,800,000 ms, keeps that
        // condition false.
        return loaded.isEmpty() ||
            loaded.any { it.netPriceCents == null } ||
            loaded.any { it.station.id.startsWith("ga-fuel-") } ||
            loaded.all { nowMs - it.updatedAtMs >= staleAfterMs }
    }
}
