/*
 * Defines the guidance modes a walker can pick, each carrying the display text held in its label.
 */
package studio.calvaro.hitchnav.tools.tracer

/**
 * User-selectable walking guidance mode.
 *
 *  - [BREADCRUMBS] — follow the recorded trail.
 *  - [DIRECT] — a straight line to the spot.
 *  - [FOOTPATHS] — a walk routed along footpaths.
 */
enum class WalkGuidanceMode(val label: String) {
    BREADCRUMBS("Breadcrumbs"),
    DIRECT("Direct to Spot"),
    FOOTPATHS("Walk on Footpaths"),
}
