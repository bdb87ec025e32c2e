/*
 * Stand-in for MapLibre's Projection (stubs/maplibre): Web Mercator around the map's camera, in
 * the view's pixels.
 */
package org.maplibre.android.maps

import android.graphics.PointF
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan
import org.maplibre.android.geometry.LatLng

class Projection(private val map: MapLibreMap) {
    fun toScreenLocation(latLng: LatLng): PointF {
        val (x, y) = world(latLng)
        val (cx, cy) = world(map.cameraTarget)
        return PointF((x - cx + map.viewWidth / 2.0).toFloat(), (y - cy + map.viewHeight / 2.0).toFloat())
    }

    private fun world(latLng: LatLng): Pair<Double, Double> {
        val size = 512.0 * 2.0.pow(map.zoom)
        val lat = Math.toRadians(latLng.latitude.coerceIn(-85.0511, 85.0511))
        val x = (latLng.longitude + 180.0) / 360.0 * size
        val y = (1.0 - ln(tan(lat) + 1.0 / kotlin.math.cos(lat)) / PI) / 2.0 * size
        return x to y
    }
}
