/*
 * Stand-in for MapLibre's CameraPosition (stubs/maplibre): where the camera looks.
 */
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

/**
 * This stub is a Kotlin data class with copy(), which the CameraUpdateFactory stub relies on;
 * MapLibre's Java CameraPosition has no copy().
 */
data class CameraPosition(val target: LatLng, val zoom: Double, val tilt: Double, val bearing: Double) {
    class Builder {
        private var target = LatLng()
        private var zoom = 0.0
        private var tilt = 0.0
        private var bearing = 0.0

        fun target(value: LatLng) = apply { target = value }
        fun zoom(value: Double) = apply { zoom = value }
        fun tilt(value: Double) = apply { tilt = value }
        fun bearing(value: Double) = apply { bearing = value }
        fun build() = CameraPosition(target, zoom, tilt, bearing)
    }
}
