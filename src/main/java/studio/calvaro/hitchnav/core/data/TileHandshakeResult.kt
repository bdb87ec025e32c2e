package studio.calvaro.hitchnav.core.data

/**
 * A per-region tile handshake result: active tile + freshness.
 */
data class TileHandshakeResult(
    /** The active tile path from the registry, if any. */
    val activeTilePath: String?,
    /** Build timestamp in epoch milliseconds, or null if the registry didn't carry it. */
    val buildTimestampEpochMs: Long?,
    /** Raw ISO-8601 build timestamp string, if present. */
    val buildTimestampIso: String?,
    /** Days since the tile was built (null if the timestamp was absent). */
    val tileAgeDays: Double?,
    /** True when older than the consumer's stale threshold. */
    val isStale: Boolean,
    /** The registry URL that was probed (so diagnostics show exactly what was hit). */
    val sourceUrl: String,
    /** Free-text status, including any error. */
    val message: String,
    /** Size of the tile file in bytes; 0 when the registry didn't carry it. */
    val fileSizeBytes: Long = 0,
)
