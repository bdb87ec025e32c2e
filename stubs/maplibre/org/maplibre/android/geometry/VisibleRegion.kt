/*
 * Stand-in for MapLibre's VisibleRegion (stubs/maplibre): the box the camera shows.
 */
package org.maplibre.android.geometry

class VisibleRegion(val latLngBounds: LatLngBounds)
