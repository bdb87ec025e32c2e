/*
 * Stand-in for MapLibre's Property constants (stubs/maplibre): the values the code sets.
 */
package org.maplibre.android.style.layers

object Property {
    const val NONE = "none"
    const val VISIBLE = "visible"
    const val LINE_CAP_BUTT = "butt"
    const val LINE_CAP_ROUND = "round"
    const val LINE_JOIN_ROUND = "round"
    const val ICON_ANCHOR_CENTER = "center"
    const val ICON_ANCHOR_BOTTOM = "bottom"
}
