/*
 * Lists the two boat return strategies, each with its display label.
 */
package studio.calvaro.hitchnav.tools.tracer

enum class BoatBacktrackMode(val label: String) {
    WAKE_TRAIL("Follow Wake Trail"),
    DIRECT_WATER("Direct + Water Check"),
}
