package studio.calvaro.hitchnav.tools.map

import android.content.Context
import studio.calvaro.hitchnav.core.data.MapBounds
import studio.calvaro.hitchnav.core.data.MobileCarrier
import studio.calvaro.hitchnav.tools.coverage.MapCoverageOverlayBinder

/** Builds verified dropout GeoJSON for the current viewport. */
fun buildDropoutGeoJson(
    context: Context,
    activeCarriersSnapshot: Set<MobileCarrier>,
    hasExternalAntennaSnapshot: Boolean,
    bounds: MapBounds,
): String? = MapCoverageOverlayBinder.buildVerifiedDropoutGeoJson(
    context,
    activeCarriersSnapshot,
    hasExternalAntennaSnapshot,
    bounds,
)
