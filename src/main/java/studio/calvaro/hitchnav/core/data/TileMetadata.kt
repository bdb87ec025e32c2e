package studio.calvaro.hitchnav.core.data

/** The client-visible tile metadata header. */
data class TileMetadata(
    val fileSizeBytes: Long,
    val fileSizeMb: Double,
    val specVersion: Int,
    val tileType: String,
    val minZoom: Int,
    val maxZoom: Int = 0,
    val minLon: Double,
    val minLat: Double,
    val maxLon: Double,
    val maxLat: Double,
    val centerLon: Double,
    val centerLat: Double,
    val centerZoom: Int = 0,
    val buildTimestampEpochMs: Long,
    val buildTimestampIso: String,
    val tileAgeDays: Double,
    val isStale: Boolean,
)
