/*
 * Runs the hazards, wind/weather and community-pin refreshes concurrently in one coroutine scope
 * and reports their outcomes through caller-owned Ref holders. Weather and pins each check their
 * stored freshness timestamp to decide whether a sync is due. They turn failures into "no update"
 * and record a new timestamp only after a successful sync. The refs are written only after all
 * three deferreds complete, so callers read them once this function returns.
 */
package studio.calvaro.hitchnav.core.data

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * All due checks and recorded timestamps use the single clock reading in now, so the three
 * datasets are judged against the same instant.
 */
private suspend fun AutoDataSyncManager.syncDueSources(
    hazardsUpdated: Ref.BooleanRef,
    weatherUpdated: Ref.BooleanRef,
    masterPatches: Ref.IntRef,
    now: Long,
    forceAll: Boolean,
    onAppOpenOrResume: Boolean,
    hasValidCoord: Boolean,
    lat: Double,
    lon: Double,
) {
    coroutineScope {
        val hazardsDeferred = async {
            hazardsJob(now, forceAll, onAppOpenOrResume, hasValidCoord, lat, lon)
        }
        val weatherDeferred = async {
            // If the load fails, the timestamp falls back to 0, which makes the sync due as if it
            // had never run.
            val weatherLastMs = runCatching {
                loadTimestamp(FreshnessDataset.WIND_WEATHER)
            }.getOrDefault(0L)
            val weatherFreshness = FreshnessManager.evaluateFreshness(
                dataset = FreshnessDataset.WIND_WEATHER,
                lastUpdateMs = weatherLastMs,
                nowMs = now,
            )
            // On app open/resume a stale or 20+ minute old sync is due; otherwise every 30 minutes.
            val weatherDue = forceAll ||
                weatherLastMs <= 0L ||
                (onAppOpenOrResume && (weatherFreshness.level != FreshnessLevel.FRESH || now - weatherLastMs >= 20L * 60L * 1000L)) ||
                now - weatherLastMs >= 30L * 60L * 1000L
            // For example, a sync from 25 minutes ago is not due normally (25 < 30) but is due on
            // resume (25 >= 20). Without a valid coordinate the sync is skipped even when due, and
            // no timestamp is written.
            if (!weatherDue || !hasValidCoord) {
                false
            } else {
                runCatching { syncWeather(lat, lon) }.fold(
                    onSuccess = { updated ->
                        if (updated) {
                            runCatching { recordTimestamp(FreshnessDataset.WIND_WEATHER, now) }
                            true
                        } else {
                            false
                        }
                    },
                    onFailure = { false },
                )
            }
        }
        val masterDeferred = async {
            val masterLastMs = runCatching {
                loadTimestamp(FreshnessDataset.COMMUNITY_PINS)
            }.getOrDefault(0L)
            val masterFreshness = FreshnessManager.evaluateFreshness(
                dataset = FreshnessDataset.COMMUNITY_PINS,
                lastUpdateMs = masterLastMs,
                nowMs = now,
            )
            // On app open/resume a stale or 15+ minute old sync is due; otherwise every hour.
            val masterDue = forceAll ||
                masterLastMs <= 0L ||
                (onAppOpenOrResume && (masterFreshness.level != FreshnessLevel.FRESH || now - masterLastMs >= 15L * 60L * 1000L)) ||
                now - masterLastMs >= 60L * 60L * 1000L

            if (masterDue) {
                // A thrown exception becomes -1, so only a non-negative patch count advances the
                // timestamp, and a failure reports zero patches.
                val patches = runCatching { syncMasterAndOverrides() }.getOrDefault(-1)
                if (patches >= 0) {
                    runCatching { recordTimestamp(FreshnessDataset.COMMUNITY_PINS, now) }
                    patches
                } else {
                    0
                }
            } else {
                0
            }
        }

        hazardsUpdated.element = hazardsDeferred.await()
        weatherUpdated.element = weatherDeferred.await()
        masterPatches.element = masterDeferred.await()
    }
}
