package studio.calvaro.hitchnav.core.data

/**
 * A road segment with its wind exposure classification.
 */
data class WindExposureSegment(
    val id: Long,
    val osmWayId: Long,
    val roadName: String,
    val highwayClass: String,
    val state: String,
    val startLat: Double,
    val startLon: Double,
    val endLat: Double,
    val endLon: Double,
    val midLat: Double,
    val midLon: Double,
    val minLat: Double,
    val maxLat: Double,
    val minLon: Double,
    val maxLon: Double,
    val roadBearingDeg: Double,
    val lengthM: Double,
    val exposureClass: ExposureClass,
    val exposureSeverity: ExposureSeverity,
    val sourceType: WindExposureSourceType,
    val isVerifiedStructural: Boolean,
    val elevationM: Double? = null,
    val tpiM: Double? = null,
    val crossReliefM: Double? = null,
    val reliefStdM: Double? = null
)
