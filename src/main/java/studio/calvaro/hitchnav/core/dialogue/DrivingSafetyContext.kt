/*
 * Driving state snapshot that DrivingSafetyGate checks for every voice tool call.
 */
package studio.calvaro.hitchnav.core.dialogue

data class DrivingSafetyContext(
    val speedKmh: Double = 0.0,
    val isConfirmedByUser: Boolean = false,
    val hasClearanceBreach: Boolean = false,
    val breachSummary: String? = null,
    val usingEstimatedHeight: Boolean = false
) {
    /**
     * A NaN or infinite speed reads as stopped, and exactly 10.0 km/h reads as moving.
     */
    val isMoving: Boolean get() = speedKmh.isFinite() && speedKmh >= DrivingSafetyGate.MOVING_SPEED_KMH
}
