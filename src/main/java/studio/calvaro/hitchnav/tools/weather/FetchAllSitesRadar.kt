/*
 * Fetches radar frames for all active sites in parallel, with one coroutine per site on the
 * default dispatcher, all sharing the same bitmap and failure maps. It returns once every site
 * finishes.
 */
package studio.calvaro.hitchnav.tools.weather

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import studio.calvaro.hitchnav.core.data.RadarCoverageSite
import studio.calvaro.hitchnav.core.guardian.WeatherRiskCoordinator

internal suspend fun fetchAllSitesRadar(
    activeSites: List<RadarCoverageSite>,
    coordinator: WeatherRiskCoordinator,
    decodedBitmaps: MutableMap<String, Bitmap>,
    failedProductIds: MutableMap<String, Boolean>
) = coroutineScope {
    // If any site throws, coroutineScope cancels the remaining fetches and rethrows; an empty list
    // completes immediately.
    activeSites
        .map { site ->
            async(Dispatchers.Default) {
                fetchRadarFramesForSite(
                    site = site,
                    coordinator = coordinator,
                    decodedBitmaps = decodedBitmaps,
                    failedProductIds = failedProductIds
                )
            }
        }
        .awaitAll()
}
