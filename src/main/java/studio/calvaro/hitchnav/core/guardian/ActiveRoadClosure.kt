package studio.calvaro.hitchnav.core.guardian

/**
 * Stable Compose model for an active road closure alert.
 *
 * Uses only [String], [Double], and [Boolean].
 */
data class ActiveRoadClosure(
    val id: String,
    val title: String,
    val category: String,
    val lat: Double,
    val lon: Double,
    val isRoadClosed: Boolean = true,
)
