package studio.calvaro.hitchnav.core.brain

/** Remote brain snapshot manifest describing the published `.gz` snapshot. */
data class BrainSnapshotManifest(
    val brainRev: Int,
    val gzUrl: String,
    val gzSha256: String,
    val gzBytes: Long,
)
