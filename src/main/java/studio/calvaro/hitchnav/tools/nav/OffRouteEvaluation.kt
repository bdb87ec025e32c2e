/*
 * Outcome of one off-route check: fix flags, threshold used, reroute decision and the tracker
 * state to carry forward.
 */
package studio.calvaro.hitchnav.tools.nav

data class OffRouteEvaluation(
    val ignoredLowAccuracy: Boolean,
    val isFixOffRoute: Boolean,
    val effectiveThresholdMeters: Double,
    val shouldTriggerReroute: Boolean,
    val nextState: OffRouteTrackerState
)
