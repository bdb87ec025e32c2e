/*
 * Two backtrack display choices, each with a user-facing label.
 */
package studio.calvaro.hitchnav.tools.tracer

enum class DriveBacktrackMode(val label: String) {
    TRAIL_MAP_VOICE("Trail Map + Voice"),
    TRAIL_MAP_POINTER("Trail Map + Pointer")
}
