/*
 * Price tiers for fuel markers, each holding the pill's fill colour.
 */
package studio.calvaro.hitchnav.tools.map

import androidx.annotation.ColorInt

enum class FuelPriceTier(@ColorInt val bgArgb: Int) {
    CHEAPEST(0xFF1A7F48.toInt()),
    AVERAGE(0xFF2D4F38.toInt()),
    EXPENSIVE(0xFFD32F2F.toInt()),
    /**
     * Uses AVERAGE's colour.
     */
    UNKNOWN(0xFF2D4F38.toInt()),
}
