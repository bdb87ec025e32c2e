/*
 * Bundles four GeoJSON text layers with the storm motion vectors list.
 */
package studio.calvaro.hitchnav.tools.weather

data class StormMotionGeoJson(
    val conesGeoJson: String,
    val originsGeoJson: String,
    val shaftsGeoJson: String,
    val tipsGeoJson: String,
    val vectors: List<StormMotionVector>,
)
