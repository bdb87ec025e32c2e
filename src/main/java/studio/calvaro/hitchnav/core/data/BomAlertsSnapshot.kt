/*
 * Holds one fetched set of alerts with its fetch time, and answers freshness questions about it.
 * ageMinutes clamps negative elapsed time to zero and floors whole minutes, while isStale compares
 * the raw difference, so a fetch time in the future reads as fresh.
 */
package studio.calvaro.hitchnav.core.data

/**
 * A set of BOM alerts together with when and how it was obtained.
 *
 * @param generatedAtUtc  Generation timestamp of the alert set.
 * @param alerts          Parsed alerts.
 * @param fetchedAtEpochMs Wall-clock time the snapshot was obtained.
 *                         Used by [isStale] / [ageMinutes].
 * @param etag            ETag of the response, if any.
 * @param fromCache       True when this snapshot was served from a cache.
 */
data class BomAlertsSnapshot(
  val generatedAtUtc: String,
  val alerts: List<BomCapAlert>,
  val fetchedAtEpochMs: Long,
  val etag: String? = null,
  val fromCache: Boolean = false,
) {
  /** Age of this snapshot in minutes relative to [nowEpochMs]. */
  fun ageMinutes(nowEpochMs: Long): Long = ((nowEpochMs - fetchedAtEpochMs).coerceAtLeast(0L)) / 60_000L

  /** True if the snapshot is older than [maxAgeMs]. */
  fun isStale(nowEpochMs: Long, maxAgeMs: Long = DEFAULT_MAX_AGE_MS): Boolean =
    (nowEpochMs - fetchedAtEpochMs) > maxAgeMs

  companion object {
    /**
     * 20 × 60 × 1000 = 1,200,000 ms; isStale uses a strict greater-than, so a snapshot exactly
     * 1,200,000 ms old is still fresh.
     */
    const val DEFAULT_MAX_AGE_MS: Long = 20L * 60L * 1000L   // 20 min
  }
}
