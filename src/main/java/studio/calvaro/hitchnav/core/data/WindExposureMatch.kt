/*
 * Describes a road's wind-exposure classification at a point, with optional road name, bearing,
 * distance and segment.
 */
package studio.calvaro.hitchnav.core.data

data class WindExposureMatch(
    val exposureClass: ExposureClass,
    val exposureSeverity: ExposureSeverity,
    val sourceType: WindExposureSourceType,
    val isVerifiedStructural: Boolean,
    val roadName: String = "",
    val roadBearingDeg: Double? = null,
    val distanceMeters: Double? = null,
    val segment: WindExposureSegment? = null,
) {
    companion object {
        /**
         * Shared fallback for no match: every classification unknown, not structurally verified,
         * and the optional details left empty or null.
         */
        val UNKNOWN =
            WindExposureMatch(
                exposureClass = ExposureClass.UNKNOWN,
                exposureSeverity = ExposureSeverity.UNKNOWN,
                sourceType = WindExposureSourceType.UNKNOWN,
                isVerifiedStructural = false,
            )
    }
}
