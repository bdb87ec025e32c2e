/*
 * Pairs the best blended outcome with whether any carrier's dropout was verified.
 */
package studio.calvaro.hitchnav.tools.coverage

data class PointTruthEval(
    val coverage: PointCoverageTruth,
    /** True when at least one selected carrier has a verified dropout. */
    val isVerifiedDropout: Boolean,
)
