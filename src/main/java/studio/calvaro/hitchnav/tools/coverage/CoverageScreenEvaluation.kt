package studio.calvaro.hitchnav.tools.coverage

import androidx.compose.runtime.State
import studio.calvaro.hitchnav.core.data.MobileCarrier

/** Runs the coverage engine for every carrier at the target point. */
internal fun evaluateCoverageAt(
    targetLat: Double,
    targetLon: Double,
    overlayState: State<CoverageOverlayPrefsState>,
): MultiCarrierCoverageResult = MobileCoverageEngine.evaluateLocation(
    lat = targetLat,
    lon = targetLon,
    carriers = MobileCarrier.entries.toSet(),
    hasExternalAntenna = overlayState.value.hasExternalAntenna,
)
