/*
 * Point outcomes, best first; evaluatePointWithTruth keeps the best across carriers.
 */
package studio.calvaro.hitchnav.tools.coverage

/** Blended coverage and truth result for a single map point. */
enum class PointCoverageTruth {
    SOLID,
    PATCHY,
    BLACKSPOT,
}
