package studio.calvaro.hitchnav.core.guardian

/** Result of school-zone evaluation with a reason. */
data class SchoolZoneEvalResult(
    val jurisdiction: SchoolZoneJurisdiction,
    val isActive: Boolean,
    val limitKmh: Int,
    val reason: String,
    val verifiedLimitKmh: Int? = null,
    val hasVerifiedSignedLimit: Boolean = verifiedLimitKmh != null,
)
