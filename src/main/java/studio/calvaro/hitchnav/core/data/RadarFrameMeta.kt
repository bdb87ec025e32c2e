package studio.calvaro.hitchnav.core.data

/** Metadata for one radar frame. */
data class RadarFrameMeta(
    val timestamp: String,
    val obsTimeUtc: String,
    val obsTimeEpochMs: Long
)
