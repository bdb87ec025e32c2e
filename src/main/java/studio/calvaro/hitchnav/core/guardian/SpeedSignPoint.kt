package studio.calvaro.hitchnav.core.guardian

/**
 * One speed sign at a position. [bearingDeg] is the direction the sign
 * applies to; null when it is not known.
 */
data class SpeedSignPoint(
    val id: Long,
    val lat: Double,
    val lon: Double,
    val speedKmh: Int,
    val bearingDeg: Double?,
    val isSchoolZone: Boolean = false,
    /** When true, the limit is not backed by a posted sign. */
    val isUnsigned: Boolean = false,
    /** Sign code of the point; empty when none is known. */
    val signCode: String = "",
    /** Name of the road; empty when none is known. */
    val roadName: String = "",
)
