/*
 * Stand-in for MapLibre's GeoJsonSource (stubs/maplibre): keeps the GeoJSON it was last given.
 */
package org.maplibre.android.style.sources

class GeoJsonSource(id: String, geoJson: String = """{"type":"FeatureCollection","features":[]}""") : Source(id) {
    var geoJson: String = geoJson
        private set

    fun setGeoJson(json: String) {
        geoJson = json
    }
}
