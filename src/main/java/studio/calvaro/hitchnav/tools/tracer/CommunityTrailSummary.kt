/*
 * Holds one community trail's details, distance and elevation totals, optional distance from the
 * user, and its points.
 */
package studio.calvaro.hitchnav.tools.tracer

data class CommunityTrailSummary(
    val id: String,
    val name: String,
    val trailType: CommunityTrailType,
    val difficulty: CommunityTrailDifficulty,
    val notes: String,
    val state: String,
    val distanceMeters: Double,
    val elevationGainMeters: Double,
    val elevationLossMeters: Double,
    val distanceFromUserKm: Double?,
    val points: List<TracerPoint>
)
