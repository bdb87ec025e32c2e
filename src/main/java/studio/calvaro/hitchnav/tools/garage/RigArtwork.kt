/*
 * Pairs the drawable resource ids used for a rig's card and map puck.
 */
package studio.calvaro.hitchnav.tools.garage

data class RigArtwork(
    val cardDrawableRes: Int,
    val mapPuckDrawableRes: Int,
)
