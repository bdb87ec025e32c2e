/*
 * Decides on each call which remote datasets are old enough to refresh, then runs the injected
 * sync lambdas for them. A freshness timestamp is recorded only after that dataset's sync
 * succeeds. A call first passes an unlocked throttle and an offline check. It then runs a
 * mutex-guarded sequence: hazards and weather concurrently, then fuel prices, fuel directory,
 * master routes, and finally report flushes. Every step catches its own failure and counts it as
 * not refreshed, so later steps still run and the failed dataset stays due for the next call.
 */
package studio.calvaro.hitchnav.core.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Automatic online-only data maintenance for HitchNav.
 *
 * Parallelism: sync work runs under a [Mutex] (single in-flight sync). Inside one sync,
 * user-visible remote fetches (safety hazards, weather, fuel prices) run before best-effort
 * bulk/maintenance work (fuel directory, master/overrides, error/beta flush).
 *
 * Manual triggers (UI refresh, Trip Details sync) pass forceAll = true to [syncIfDue].
 */
class AutoDataSyncManager(
    private val syncFuelDirectory: suspend (forceInitial: Boolean) -> Boolean,
    private val syncFuelPrices: suspend (forceMandatory: Boolean) -> Boolean,
    private val syncHazards: suspend (lat: Double, lng: Double) -> Boolean,
    private val syncWeather: suspend (lat: Double, lng: Double) -> Boolean,
    private val syncMasterAndOverrides: suspend () -> Int,
    private val flushErrorReports: suspend () -> Int,
    private val flushBetaReports: suspend () -> Int = { 0 },
    private val loadTimestamp: suspend (FreshnessDataset) -> Long,
    private val recordTimestamp: suspend (FreshnessDataset, Long) -> Unit,
    /** First periodic fuel-price poll after an identity switch must use forceMandatory. */
    private val identityResyncPending: suspend () -> Boolean = { false },
    private val markIdentityResyncDone: suspend () -> Unit = {},
    private val clockMs: () -> Long = System::currentTimeMillis,
) {

    // Allows one sync run at a time; a waiting caller runs afterwards and re-reads the timestamps
    // the previous run recorded, so it usually finds less due.
    private val syncMutex = Mutex()

    // Written only inside the lock at the start of a run and read without the lock by the throttle
    // check, so Volatile keeps that read current. Zero means no run has started, so the first call
    // is never throttled.
    @Volatile
    private var lastAttemptEpochMs: Long = 0L

    /**
     * Run due auto-sync tasks when online. Resume caller should set [onAppOpenOrResume]=true.
     * Manual triggers pass [forceAll]=true (fuel directory, master/overrides, prices, hazards, weather, error reports).
     */
    suspend fun syncIfDue(
        isOnline: Boolean,
        lat: Double,
        lon: Double,
        @Suppress("UNUSED_PARAMETER") fuelType: FuelType = FuelType.DIESEL,
        onAppOpenOrResume: Boolean = false,
        forceAll: Boolean = false,
    ): AutoSyncSummary = withContext(Dispatchers.IO) {
        if (!forceAll) {
            val now = clockMs()
            // Non-forced calls within half a poll tick (7.5 minutes) of the last started run
            // return an empty summary. For example, last run at 0 and a call at 5 minutes is
            // skipped, while one at 8 minutes proceeds.
            if (now - lastAttemptEpochMs < PERIODIC_POLL_TICK_MS / 2) return@withContext AutoSyncSummary()
        }
        // The offline skip leaves lastAttemptEpochMs unchanged, so it never delays the next online
        // attempt.
        if (!isOnline) {
            HitchNavLogger.i(
                SyncLogCategories.FRESHNESS,
                "$TAG.skip offline forceAll=$forceAll onAppOpenOrResume=$onAppOpenOrResume",
            )
            return@withContext AutoSyncSummary()
        }
        syncMutex.withLock {
            // A single time is taken for the whole run, and every dataset recorded in this run
            // gets this value even if its fetch finishes later.
            val now = clockMs()
            lastAttemptEpochMs = now
            HitchNavLogger.i(
                SyncLogCategories.FRESHNESS,
                "$TAG.start forceAll=$forceAll onAppOpenOrResume=$onAppOpenOrResume lat=$lat lng=$lon",
            )

            // Hazards / weather / prices before bulk work and report flushes.
            val hasValidCoord = lat != 0.0 || lon != 0.0
            // Coordinates (0.0, 0.0) count as no position, which skips both hazards and weather.
            // The scope yields the hazards result; weather is awaited but does not appear in the
            // summary.
            val hazardsOk = coroutineScope {
                val hazardsJob = async {
                    val hazardsTs =
                        runCatching { loadTimestamp(FreshnessDataset.SAFETY_HAZARDS) }.getOrDefault(0L)
                    val hazardsStale = FreshnessManager.evaluateFreshness(
                        FreshnessDataset.SAFETY_HAZARDS,
                        hazardsTs,
                        now,
                    ).level != FreshnessLevel.FRESH
                    // A missing timestamp (zero, or a failed load) is always due. On resume,
                    // hazards are due once not FRESH or at least 10 minutes old; otherwise they
                    // wait 15 minutes. A timestamp 12 minutes old is therefore due on resume but
                    // not on a periodic call.
                    val hazardsDue = forceAll || hazardsTs <= 0L ||
                        (onAppOpenOrResume && (hazardsStale || (now - hazardsTs) >= APP_OPEN_HAZARDS_MIN_AGE_MS)) ||
                        (now - hazardsTs) >= HAZARDS_REFRESH_INTERVAL_MS
                    if (!hazardsDue || !hasValidCoord) return@async false
                    val ok = runCatching { syncHazards(lat, lon) }.getOrDefault(false)
                    if (ok) {
                        // A failed fetch records nothing and stays due next call; a failed record
                        // is ignored.
                        runCatching { recordTimestamp(FreshnessDataset.SAFETY_HAZARDS, now) }
                    }
                    ok
                }
                val weatherJob = async {
                    val weatherTs = runCatching { loadTimestamp(FreshnessDataset.WIND_WEATHER) }.getOrDefault(0L)
                    val freshWithinOpen =
                        onAppOpenOrResume && weatherTs > 0L && (now - weatherTs) < APP_OPEN_WEATHER_MIN_AGE_MS
                    // This check comes before forceAll, so on resume even a forced sync skips
                    // weather whose last success is under 20 minutes old, such as 18 minutes.
                    if (freshWithinOpen) return@async false
                    val due = forceAll || weatherTs <= 0L || (now - weatherTs) >= WEATHER_REFRESH_INTERVAL_MS
                    if (!due || !hasValidCoord) return@async false
                    val ok = runCatching { syncWeather(lat, lon) }.getOrDefault(false)
                    if (ok) runCatching { recordTimestamp(FreshnessDataset.WIND_WEATHER, now) }
                    ok
                }
                weatherJob.await()
                hazardsJob.await()
            }

            val pricesTs = runCatching { loadTimestamp(FreshnessDataset.FUEL_PRICES) }.getOrDefault(0L)
            // Mandatory bypasses the age policy and is also passed through to syncFuelPrices.
            val mandatory = forceAll ||
                runCatching { identityResyncPending() }.getOrDefault(false)
            // For a non-mandatory call, prices 20 minutes old are not due, while prices 35 minutes
            // old are.
            val pricesDue = mandatory || isFuelPricesDue(pricesTs, now, onAppOpenOrResume)
            HitchNavLogger.i(
                SyncLogCategories.FRESHNESS,
                "$TAG.fuelPrices due=$pricesDue mandatory=$mandatory",
            )
            var pricesOk = false
            if (pricesDue) {
                pricesOk = runCatching { syncFuelPrices(mandatory) }.getOrDefault(false)
                if (pricesOk) {
                    runCatching { recordTimestamp(FreshnessDataset.FUEL_PRICES, now) }
                    // The identity flag clears only after a successful mandatory fetch, so a
                    // failed one keeps the next run mandatory.
                    if (mandatory) {
                        runCatching { markIdentityResyncDone() }
                    }
                }
            }

            var fuelDirOk = false
            val fuelDirTs = runCatching { loadTimestamp(FreshnessDataset.FUEL_DIRECTORY) }.getOrDefault(0L)
            if (forceAll || isFuelDirectoryDue(fuelDirTs, now)) {
                // The sync receives false even when forced; forceAll only makes the directory due.
                fuelDirOk = runCatching { syncFuelDirectory(false) }.getOrDefault(false)
                if (fuelDirOk) runCatching { recordTimestamp(FreshnessDataset.FUEL_DIRECTORY, now) }
            }

            var masterOk = false
            val masterTs = runCatching { loadTimestamp(FreshnessDataset.COMMUNITY_PINS) }.getOrDefault(0L)
            // Master routes are due after 60 minutes, or after 15 on resume; data 20 minutes old
            // is due only on a resume call.
            val masterDue = forceAll || masterTs <= 0L ||
                (now - masterTs) >= MASTER_SYNC_INTERVAL_MS ||
                (onAppOpenOrResume && (now - masterTs) >= APP_OPEN_MASTER_MIN_AGE_MS)
            if (masterDue) {
                // Success requires a positive count; zero, a negative count or an exception leaves
                // the timestamp unchanged.
                masterOk = runCatching { syncMasterAndOverrides() }.getOrDefault(0) > 0
                if (masterOk) {
                    runCatching { recordTimestamp(FreshnessDataset.COMMUNITY_PINS, now) }
                }
            }

            // Error reports flush only on forced or resume calls, while beta reports flush on
            // every run that reaches this point. Both results are ignored.
            if (forceAll || onAppOpenOrResume) {
                runCatching { flushErrorReports() }
            }
            runCatching { flushBetaReports() }
            AutoSyncSummary(
                hazardsUpdated = hazardsOk,
                fuelUpdated = pricesOk || fuelDirOk,
                masterPatchesApplied = if (masterOk) 1 else 0,
            )
        }
    }

    companion object {
        private const val TAG = "AutoDataSync"
        /**
         * syncIfDue uses half of this tick as its throttle window.
         */
        const val PERIODIC_POLL_TICK_MS = 15 * 60_000L
        const val MASTER_SYNC_INTERVAL_MS = 60 * 60_000L
        const val HAZARDS_REFRESH_INTERVAL_MS = 15 * 60_000L
        const val WEATHER_REFRESH_INTERVAL_MS = 30 * 60_000L
        const val FUEL_PRICES_INTERVAL_MS = 30 * 60_000L
        const val APP_OPEN_HAZARDS_MIN_AGE_MS = 10 * 60_000L
        const val APP_OPEN_WEATHER_MIN_AGE_MS = 20 * 60_000L
        const val APP_OPEN_MASTER_MIN_AGE_MS = 15 * 60_000L
        const val FUEL_DIRECTORY_INTERVAL_MS = 24 * 60 * 60_000L

        /** Fuel-price refresh policy based on the age of the last successful prices fetch. */
        fun isFuelPricesDue(lastSyncedMs: Long, nowMs: Long, onAppOpenOrResume: Boolean): Boolean {
            // A last-sync time of zero or less means never synced, which is always due.
            if (lastSyncedMs > 0L) {
                val age = nowMs - lastSyncedMs
                // For example, prices synced 29 minutes ago are not due, while 31 minutes ago they
                // are.
                if (age < FUEL_PRICES_INTERVAL_MS) return false
                // Same resume window as fuel-price policy: do not auto-poll prices too soon after an open.
                if (onAppOpenOrResume && age < FUEL_PRICES_ON_RESUME_MIN_AGE_MS) return false
            }
            return true
        }

        /**
         * For example, a directory synced 23 hours ago is not due; one synced 24 hours ago or more
         * is.
         */
        fun isFuelDirectoryDue(lastSyncedMs: Long, nowMs: Long): Boolean =
            lastSyncedMs <= 0L || (nowMs - lastSyncedMs) >= FUEL_DIRECTORY_INTERVAL_MS
        /** Do not refetch fuel prices on app open/resume within this window after last successful prices fetch. */
        const val FUEL_PRICES_ON_RESUME_MIN_AGE_MS = FUEL_PRICES_INTERVAL_MS

        const val RESUME_COOLDOWN_MS = 2 * 60_000L
    }
}
