/*
 * One explore-layer place (bakery, pub, museum, winery, lookout, pub stay) from the touring POI
 * database, as the map's explore pins, sheet and local edits use it.
 */
package studio.calvaro.hitchnav.tools.map

data class PortalExplorePoi(
    val id: String,
    val layer: PortalExploreLayer,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val subcat: String,
    val town: String,
    val state: String,
    val address: String,
    val phone: String,
    val openingHours: String,
    val website: String,
    val notes: String,
    val isFreePubStay: Boolean?,
)
