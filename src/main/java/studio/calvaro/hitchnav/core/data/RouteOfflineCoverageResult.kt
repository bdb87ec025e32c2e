/*
 * Pairs a coverage status with the IDs of the corridor groups counted as covered.
 */
package studio.calvaro.hitchnav.core.data

data class RouteOfflineCoverageResult(
    val status: RouteOfflineCoverageStatus,
    val coveredCorridorGroupIds: List<String> = emptyList()
)
