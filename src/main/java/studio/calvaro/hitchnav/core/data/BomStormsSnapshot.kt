/*
 * Holds fetched storm cells and radar sites with their fetch time, which both age checks measure
 * against a caller-supplied clock.
 */
package studio.calvaro.hitchnav.core.data

/** BOM storm cells plus radar-coverage sites. */
data class BomStormsSnapshot(
    val generatedAtUtc: String,
    val storms: List<TrackedStormCell>,
    val coverageSites: List<RadarCoverageSite>,
    val fetchedAtEpochMs: Long,
    val etag: String? = null,
    val fromCache: Boolean = false,
) {
    fun ageMinutes(nowEpochMs: Long): Long =
        ((nowEpochMs - fetchedAtEpochMs).coerceAtLeast(0L)) / 60_000L

    /**
     * A future fetch time never counts as stale; the default limit is twenty minutes.
     */
    fun isStale(nowEpochMs: Long, maxAgeMs: Long = DEFAULT_MAX_AGE_MS): Boolean =
        nowEpochMs - fetchedAtEpochMs > maxAgeMs

    companion object {
        const val DEFAULT_MAX_AGE_MS: Long = 20 * 60_000L
    }
}
