package studio.calvaro.hitchnav.core.guardian

/**
 * Stable Compose model for the active speed limit guardian HUD display.
 * Uses only Int, Double, Boolean and String.
 */
data class ActiveSpeedLimitState(
    val speedLimitKmh: Int? = null,
    val currentSpeedKmh: Double = 0.0,
    val isOverspeed: Boolean = false,
    val isDatasetBundled: Boolean = false,
    val roadName: String = "",
    val advisorySpeedKmh: Int? = null,
    val isSchoolZoneActive: Boolean = false,
)
