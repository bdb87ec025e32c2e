/*
 * Pairs a drawable resource with a display label and group name.
 */
package studio.calvaro.hitchnav.tools.camps

data class AmenityLegendItem(
    @androidx.annotation.DrawableRes val iconRes: Int,
    val label: String,
    val group: String
)
