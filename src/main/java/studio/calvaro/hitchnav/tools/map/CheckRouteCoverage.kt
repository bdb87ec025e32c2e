package studio.calvaro.hitchnav.tools.map

import studio.calvaro.hitchnav.core.data.OfflineMapStorage
import studio.calvaro.hitchnav.core.data.OfflineRegionUiState
import studio.calvaro.hitchnav.core.data.RouteOfflineCoverageResult
import studio.calvaro.hitchnav.tools.nav.CalculatedRoute

/** Checks whether the [previewRoute] is fully covered by [completedRegions]. */
fun checkRouteCoverage(
    previewRoute: CalculatedRoute,
    completedRegions: List<OfflineRegionUiState>,
): RouteOfflineCoverageResult =
    OfflineMapStorage.checkRouteOfflineCoverage(previewRoute.coordinates, completedRegions)
