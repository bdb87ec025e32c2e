/*
 * Records when each tracked dataset was last refreshed (in the app_metadata store) and grades its
 * age as fresh, getting old or old, with the age written out for screens and for speech. A dataset
 * that was never refreshed (time 0) is old.
 */
package studio.calvaro.hitchnav.core.data

object FreshnessManager {
    private const val KEY_PREFIX = "freshness_ts_"
    private const val MINUTE_MS = 60_000L
    private const val HOUR_MIN = 60L
    private const val DAY_MIN = 24L * HOUR_MIN

    /** Minutes up to which a dataset is fresh, then getting old; past the second it is old. */
    private fun limitsMinutes(dataset: FreshnessDataset): Pair<Long, Long> = when (dataset) {
        FreshnessDataset.SAFETY_HAZARDS -> HOUR_MIN to 6 * HOUR_MIN
        FreshnessDataset.WIND_WEATHER -> HOUR_MIN to 6 * HOUR_MIN
        FreshnessDataset.FUEL_PRICES, FreshnessDataset.CORRIDOR_FUEL -> 2 * HOUR_MIN to DAY_MIN
        FreshnessDataset.FUEL_DIRECTORY -> 7 * DAY_MIN to 30 * DAY_MIN
        FreshnessDataset.COMMUNITY_PINS -> DAY_MIN to 7 * DAY_MIN
        FreshnessDataset.MAP_TILES -> 30 * DAY_MIN to 90 * DAY_MIN
    }

    suspend fun recordDatasetUpdated(
        metadata: TileMetadataStore?,
        dataset: FreshnessDataset,
        nowEpochMillis: Long = System.currentTimeMillis(),
    ) {
        metadata?.putValue(KEY_PREFIX + dataset.name, nowEpochMillis.toString())
    }

    suspend fun loadDatasetTimestamp(store: TileMetadataStore, dataset: FreshnessDataset): Long =
        store.getValue(KEY_PREFIX + dataset.name)?.toLongOrNull() ?: 0L

    fun evaluateFreshness(
        dataset: FreshnessDataset,
        lastUpdateMs: Long,
        nowMs: Long = System.currentTimeMillis(),
    ): DatasetFreshness {
        if (lastUpdateMs <= 0L) {
            return DatasetFreshness(dataset, 0L, FreshnessLevel.EXPIRED, Long.MAX_VALUE, "Never updated", "never been updated")
        }
        val ageMinutes = ((nowMs - lastUpdateMs) / MINUTE_MS).coerceAtLeast(0L)
        val (freshMax, staleMax) = limitsMinutes(dataset)
        val level = when {
            ageMinutes <= freshMax -> FreshnessLevel.FRESH
            ageMinutes <= staleMax -> FreshnessLevel.STALE
            else -> FreshnessLevel.EXPIRED
        }
        val (formatted, spoken) = when {
            ageMinutes < 1 -> "Just now" to "just updated"
            ageMinutes < HOUR_MIN -> "$ageMinutes min ago" to "$ageMinutes ${plural(ageMinutes, "minute")} old"
            ageMinutes < DAY_MIN -> (ageMinutes / HOUR_MIN).let { "$it h ago" to "$it ${plural(it, "hour")} old" }
            else -> (ageMinutes / DAY_MIN).let { "$it d ago" to "$it ${plural(it, "day")} old" }
        }
        return DatasetFreshness(dataset, lastUpdateMs, level, ageMinutes, formatted, spoken)
    }

    private fun plural(n: Long, unit: String) = if (n == 1L) unit else unit + "s"
}
