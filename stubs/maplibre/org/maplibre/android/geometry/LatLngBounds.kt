/*
 * Stand-in for MapLibre's LatLngBounds (stubs/maplibre): a north/east/south/west box.
 */
package org.maplibre.android.geometry

data class LatLngBounds(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    val center: LatLng get() = LatLng((latitudeNorth + latitudeSouth) / 2.0, (longitudeEast + longitudeWest) / 2.0)

    fun contains(point: LatLng): Boolean =
        point.latitude in latitudeSouth..latitudeNorth && point.longitude in longitudeWest..longitudeEast

    class Builder {
        private val points = mutableListOf<LatLng>()

        fun include(point: LatLng): Builder = apply { points += point }

        fun build(): LatLngBounds {
            require(points.size >= 2) { "Cannot create a LatLngBounds from fewer than two points" }
            return LatLngBounds(
                points.maxOf { it.latitude },
                points.maxOf { it.longitude },
                points.minOf { it.latitude },
                points.minOf { it.longitude },
            )
        }
    }

    companion object {
        /**
         * This stub's from keeps the four values exactly as given, with no range or order check,
         * whereas the library's from rejects invalid latitudes, such as a north below the south.
         */
        @JvmStatic
        fun from(north: Double, east: Double, south: Double, west: Double): LatLngBounds =
            LatLngBounds(north, east, south, west)
    }
}
