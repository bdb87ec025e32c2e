package studio.calvaro.hitchnav.tools.map

import studio.calvaro.hitchnav.core.data.CorridorPlan
import studio.calvaro.hitchnav.core.data.OfflineMapStorage
import studio.calvaro.hitchnav.core.data.OfflineRegionUiState
import studio.calvaro.hitchnav.tools.nav.CalculatedRoute

/** Plans the route corridor for the forward-sliced points. */
fun planCorridor(
    previewRoute: CalculatedRoute,
    tripTitle: String,
    forwardPoints: List<Pair<Double, Double>>,
    completedRegions: List<OfflineRegionUiState>,
): CorridorPlan =
    OfflineMapStorage.planRouteCorridor(previewRoute.id, tripTitle, forwardPoints, completedRegions)
