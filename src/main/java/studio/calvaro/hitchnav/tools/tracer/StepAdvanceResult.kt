/*
 * Reports one advance step: next index, advance and arrival flags, target point, distances in
 * meters and an optional turn preview.
 */
package studio.calvaro.hitchnav.tools.tracer

data class StepAdvanceResult(
    val nextIndex: Int,
    val advanced: Boolean,
    val arrivedAtSpot: Boolean,
    val distanceToTargetMeters: Double,
    val remainingTrailMeters: Double,
    val targetPoint: TracerPoint,
    val nextTurnPreview: String?,
)
