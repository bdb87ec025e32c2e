/*
 * Defines three trail zoom presets; FULL_TRAIL's zero span differs from the fixed 30 m and 80 m
 * spans.
 */
package studio.calvaro.hitchnav.tools.tracer

/**
 * Zoom presets for trail drawing. [spanMeters] is the shown span; [FULL_TRAIL] uses 0.0.
 */
enum class TrailCanvasZoom(
    val label: String,
    val spanMeters: Double,
) {
    TIGHT_30M("30 m", 30.0),
    MEDIUM_80M("80 m", 80.0),
    FULL_TRAIL("Full", 0.0),
}
