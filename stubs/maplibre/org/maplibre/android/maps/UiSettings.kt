/*
 * Stand-in for MapLibre's UiSettings (stubs/maplibre): the gesture and ornament switches the
 * screens set.
 */
package org.maplibre.android.maps

class UiSettings {
    var isRotateGesturesEnabled = true
    var isZoomGesturesEnabled = true
    var isScrollGesturesEnabled = true
    var isTiltGesturesEnabled = true
    var isCompassEnabled = true
    var isAttributionEnabled = true
    var isLogoEnabled = true
}
