/*
 * Stand-in for MapLibre's tile-pyramid region definition (stubs/maplibre): the style, box and zoom
 * range of an offline region, and the number of tiles they cover.
 */
package org.maplibre.android.offline

import org.maplibre.android.geometry.LatLngBounds
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

class OfflineTilePyramidRegionDefinition(
    val styleURL: String,
    val bounds: LatLngBounds?,
    val minZoom: Double,
    val maxZoom: Double,
    val pixelRatio: Float,
) {
    /** Web-Mercator tiles in the box over every zoom level of the range. */
    fun tileCount(): Long {
        val b = bounds ?: return 0L
        var total = 0L
        var z = minZoom.toInt()
        while (z <= maxZoom.toInt()) {
            val n = 1 shl z
            fun x(lon: Double) = floor((lon + 180.0) / 360.0 * n).toLong().coerceIn(0L, n - 1L)
            fun y(lat: Double): Long {
                val r = Math.toRadians(lat.coerceIn(-85.0511, 85.0511))
                return floor((1.0 - ln(tan(r) + 1.0 / kotlin.math.cos(r)) / PI) / 2.0 * n).toLong().coerceIn(0L, n - 1L)
            }
            total += (x(b.longitudeEast) - x(b.longitudeWest) + 1) * (y(b.latitudeSouth) - y(b.latitudeNorth) + 1)
            z++
        }
        return total
    }
}
