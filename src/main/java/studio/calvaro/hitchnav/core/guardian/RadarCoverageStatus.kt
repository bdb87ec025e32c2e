/*
 * Three-level radar coverage state: full, partial, or outside coverage.
 */
package studio.calvaro.hitchnav.core.guardian

enum class RadarCoverageStatus {
    FULL,
    PARTIAL,
    OUTSIDE_RADAR_COVERAGE,
}
