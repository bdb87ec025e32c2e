/*
 * Holds one route check result for a rig: clearance breaches, length and other warnings, unsealed
 * distance and badge text.
 */
package studio.calvaro.hitchnav.tools.nav

data class RigRouteAssessment(
    val isSafe: Boolean,
    val clearanceBreaches: List<ClearanceBridgeHazard>,
    val lengthWarnings: List<String>,
    val unsealedDistanceKm: Double,
    val warnings: List<String>,
    val badgeText: String,
)
