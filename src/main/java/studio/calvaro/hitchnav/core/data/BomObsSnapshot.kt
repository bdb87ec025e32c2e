/*
 * Holds a timestamped batch of station observations with its fetch time, and measures age and
 * staleness against a caller-supplied clock.
 */
package studio.calvaro.hitchnav.core.data

data class BomObsSnapshot(
    val generatedAtUtc: String,
    val stations: List<BomAwsStationObs>,
    val fetchedAtEpochMs: Long,
    val etag: String? = null,
    val fromCache: Boolean = false
) {
    fun ageMinutes(nowEpochMs: Long): Long {
        val diff = nowEpochMs - fetchedAtEpochMs
        // A fetch time in the future counts as zero minutes old.
        return if (diff < 0) 0L else diff / 60_000L
    }

    /**
     * The comparison is strict, so a snapshot exactly maxAgeMs old is still fresh.
     */
    fun isStale(nowEpochMs: Long, maxAgeMs: Long = DEFAULT_MAX_AGE_MS): Boolean =
        nowEpochMs - fetchedAtEpochMs > maxAgeMs

    companion object {
        const val DEFAULT_MAX_AGE_MS: Long = 30L * 60L * 1000L
    }
}
