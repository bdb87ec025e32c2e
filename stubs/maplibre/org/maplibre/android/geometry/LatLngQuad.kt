/*
 * Stand-in for MapLibre's LatLngQuad (stubs/maplibre): the four corners an image source covers.
 */
package org.maplibre.android.geometry

data class LatLngQuad(val topLeft: LatLng, val topRight: LatLng, val bottomRight: LatLng, val bottomLeft: LatLng)
