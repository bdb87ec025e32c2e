package studio.calvaro.hitchnav.core.data

/** Dimension estimate returned by a rig spec lookup. */
data class RigSpecLookupEstimate(
    val baseHeightMm: Int?,
    val baseLengthMm: Int?,
    val baseWidthMm: Int?,
    val includesRooftopAcLikely: Boolean,
    val fuelType: String?,
    val atmOrGvmKg: Int?,
    val confidenceNote: String,
    val cached: Boolean,
    val specSource: RigSpecSource = RigSpecSource.GEMINI_ESTIMATE,
    val dimensionsConfirmedByUser: Boolean = false,
)
