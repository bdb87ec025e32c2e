/*
 * Stand-in for MapLibre's CameraUpdateFactory (stubs/maplibre): camera moves worked out on the
 * Web Mercator plane of a 512-pixel world at zoom 0.
 */
package org.maplibre.android.camera

import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.tan
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate { position }

    @JvmStatic
    fun newLatLng(target: LatLng) = CameraUpdate { it.cameraPosition.copy(target = target) }

    @JvmStatic
    fun newLatLngZoom(target: LatLng, zoom: Double) = CameraUpdate { it.cameraPosition.copy(target = target, zoom = zoom) }

    @JvmStatic
    fun zoomTo(zoom: Double) = CameraUpdate { it.cameraPosition.copy(zoom = zoom) }

    @JvmStatic
    fun bearingTo(bearing: Double) = CameraUpdate { it.cameraPosition.copy(bearing = bearing) }

    /** Centres the box and zooms so that it fits inside the view less the padding on each side. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { map ->
        val spanX = (bounds.longitudeEast - bounds.longitudeWest) / 360.0
        val spanY = (mercatorY(bounds.latitudeSouth) - mercatorY(bounds.latitudeNorth)).coerceAtLeast(1e-9)
        val width = (map.width - 2 * padding).coerceAtLeast(1)
        val height = (map.height - 2 * padding).coerceAtLeast(1)
        val zoom = min(log2(width / (512.0 * spanX.coerceAtLeast(1e-9))), log2(height / (512.0 * spanY)))
        map.cameraPosition.copy(target = bounds.center, zoom = zoom.coerceIn(0.0, 22.0))
    }

    private fun mercatorY(latitude: Double): Double {
        val lat = Math.toRadians(latitude.coerceIn(-85.0511, 85.0511))
        return (1.0 - ln(tan(lat) + 1.0 / kotlin.math.cos(lat)) / PI) / 2.0
    }
}
