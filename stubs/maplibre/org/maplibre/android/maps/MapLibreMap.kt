/*
 * Stand-in for MapLibre's MapLibreMap (stubs/maplibre): holds the style and the camera that the
 * projection works from.
 */
package org.maplibre.android.maps

import org.maplibre.android.geometry.LatLng

class MapLibreMap {
    var style: Style? = null
    var cameraTarget = LatLng()
    var zoom = 0.0
    var viewWidth = 0
    var viewHeight = 0
    val projection = Projection(this)
}
