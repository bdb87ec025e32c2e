/*
 * Stand-in for MapLibre's offline download error (stubs/maplibre).
 */
package org.maplibre.android.offline

class OfflineRegionError(val reason: String, val message: String)
