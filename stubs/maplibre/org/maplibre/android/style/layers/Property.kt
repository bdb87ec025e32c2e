/*
 * Stand-in for MapLibre's Property constants (stubs/maplibre): the values the code sets.
 */
package org.maplibre.android.style.layers

object Property {
    const val NONE = "none"
    const val VISIBLE = "visible"
    const val LINE_CAP_BUTT = "butt"
}
