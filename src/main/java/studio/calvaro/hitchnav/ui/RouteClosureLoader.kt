/*
 * Collects the titles of active road closures that lie inside a padded bounding box drawn around a
 * calculated route.
 */
package studio.calvaro.hitchnav.ui

import studio.calvaro.hitchnav.core.data.AppDatabase
import studio.calvaro.hitchnav.tools.nav.CalculatedRoute

internal suspend fun loadRouteClosureTitles(
    route: CalculatedRoute,
    appDatabase: AppDatabase,
): List<String> {
    val coords = route.coordinates
    if (coords.isEmpty()) return emptyList()
    // The 0.15-degree pad widens every side, so route latitudes 50.0–50.4 match closures from
    // 49.85 to 50.55.
    val pad = 0.15
    val minLat = coords.minOf { it.first } - pad
    val maxLat = coords.maxOf { it.first } + pad
    val minLng = coords.minOf { it.second } - pad
    val maxLng = coords.maxOf { it.second } + pad
    return appDatabase
        .loadActiveRoadClosures()
        .filter { closure ->
            closure.isRoadClosed &&
                closure.lat in minLat..maxLat &&
                closure.lon in minLng..maxLng
        }.map { it.title.ifBlank { "Confirmed road closure on route" } }
}
