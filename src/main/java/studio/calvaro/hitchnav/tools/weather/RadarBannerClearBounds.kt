/*
 * Pixel rows to clear on a radar bitmap; the interior height never goes below zero.
 */
package studio.calvaro.hitchnav.tools.weather

data class RadarBannerClearBounds(
    val topClearPx: Int,
    val bottomClearPx: Int,
    val bottomStartY: Int,
    val heightPx: Int,
) {
    val interiorHeightPx: Int get() = (bottomStartY - topClearPx).coerceAtLeast(0)
}
