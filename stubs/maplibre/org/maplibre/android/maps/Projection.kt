/*
 * Stand-in for MapLibre's Projection (stubs/maplibre): Web Mercator around the map's camera, in
 * the view's pixels.
 */
package org.maplibre.android.maps

import android.graphics.PointF
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.VisibleRegion

class Projection(private val map: MapLibreMap) {
    private val worldSize: Double get() = 512.0 * 2.0.pow(map.cameraPosition.zoom)

    /**
     * This stub ignores the camera's bearing and tilt, so points land as on a flat, north-up map.
     * The library's projection turns and tilts with the camera.
     */
    fun toScreenLocation(latLng: LatLng): PointF {
        val (x, y) = world(latLng)
        val (cx, cy) = world(map.cameraPosition.target)
        return PointF((x - cx + map.width / 2.0).toFloat(), (y - cy + map.height / 2.0).toFloat())
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val (cx, cy) = world(map.cameraPosition.target)
        val x = cx + point.x - map.width / 2.0
        val y = cy + point.y - map.height / 2.0
        val lon = x / worldSize * 360.0 - 180.0
        val lat = Math.toDegrees(2.0 * atan(exp(PI * (1.0 - 2.0 * y / worldSize))) - PI / 2.0)
        return LatLng(lat, lon)
    }

    val visibleRegion: VisibleRegion
        get() {
            val topLeft = fromScreenLocation(PointF(0f, 0f))
            val bottomRight = fromScreenLocation(PointF(map.width.toFloat(), map.height.toFloat()))
            return VisibleRegion(
                LatLngBounds(topLeft.latitude, bottomRight.longitude, bottomRight.latitude, topLeft.longitude),
            )
        }

    private fun world(latLng: LatLng): Pair<Double, Double> {
        val lat = Math.toRadians(latLng.latitude.coerceIn(-85.0511, 85.0511))
        val x = (latLng.longitude + 180.0) / 360.0 * worldSize
        val y = (1.0 - ln(tan(lat) + 1.0 / kotlin.math.cos(lat)) / PI) / 2.0 * worldSize
        return x to y
    }
}
