package studio.calvaro.hitchnav.tools.map

import androidx.compose.runtime.State
import studio.calvaro.hitchnav.core.data.OfflineMapStorage
import studio.calvaro.hitchnav.core.location.GpsTelemetrySnapshot
import studio.calvaro.hitchnav.tools.nav.CalculatedRoute

/**
 * Slices the remaining route ahead from the last GPS fix.
 */
fun sliceForwardPoints(
    previewRoute: CalculatedRoute,
    gps: State<GpsTelemetrySnapshot>,
): List<Pair<Double, Double>> =
    OfflineMapStorage.sliceRouteForward(
        previewRoute.coordinates,
        gps.value.lastFix?.latitude,
        gps.value.lastFix?.longitude,
    )
