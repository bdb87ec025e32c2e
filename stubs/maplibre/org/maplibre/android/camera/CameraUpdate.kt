/*
 * Stand-in for MapLibre's CameraUpdate (stubs/maplibre): the camera a move ends at.
 */
package org.maplibre.android.camera

import org.maplibre.android.maps.MapLibreMap

fun interface CameraUpdate {
    fun getCameraPosition(map: MapLibreMap): CameraPosition
}
