/*
 * Immutable value for one radar site; every field after the position has a default, so a bare site
 * starts with no frames, no bounds and OFFLINE status.
 */
package studio.calvaro.hitchnav.core.data

/**
 * One radar site with its coverage extent, frames and status.
 */
data class RadarCoverageSite(
    val productId: String,
    val name: String,
    val state: String,
    val lat: Double,
    val lon: Double,
    val rangeKm: Double = 256.0,
    val radiusKm: Double = DEFAULT_OPTIMAL_COVERAGE_RADIUS_KM,
    val frameBounds: RadarFrameBounds? = null,
    val frames: List<RadarFrameMeta> = emptyList(),
    val latestFrameUtc: String? = null,
    val status: RadarSiteStatus = RadarSiteStatus.OFFLINE
) {
    /**
     * The 200 km coverage radius default sits below the 256 km range default.
     */
    companion object {
        /** Default coverage circle radius in km. */
        const val DEFAULT_OPTIMAL_COVERAGE_RADIUS_KM = 200.0
    }
}
