package studio.calvaro.hitchnav.core.guardian

/**
 * Stable Compose model for a school zone alert.
 */
data class ActiveSchoolZoneAlert(
    val id: String,
    val jurisdiction: SchoolZoneJurisdiction,
    val limitKmh: Int,
    val distanceMeters: Int,
    val roadOrSchoolName: String = "",
    val headline: String,
    val detail: String,
    val spokenMessage: String,
    val hasVerifiedSignedLimit: Boolean = true,
)
