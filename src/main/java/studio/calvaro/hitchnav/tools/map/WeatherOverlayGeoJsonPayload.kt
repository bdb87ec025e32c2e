/*
 * Three serialized GeoJSON FeatureCollection strings, one per weather overlay layer.
 */
package studio.calvaro.hitchnav.tools.map

data class WeatherOverlayGeoJsonPayload(
    val stormsGeoJson: String,
    val capAlertsGeoJson: String,
    val routeWindGeoJson: String,
)
