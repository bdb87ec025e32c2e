/*
 * Evaluates mobile coverage at a camp stop's coordinates for every known carrier, taking the
 * external antenna flag into account.
 */
package studio.calvaro.hitchnav.tools.camps

import studio.calvaro.hitchnav.core.data.MobileCarrier
import studio.calvaro.hitchnav.tools.coverage.MobileCoverageEngine
import studio.calvaro.hitchnav.tools.coverage.MultiCarrierCoverageResult

private fun campStopCoverage(
    place: CampStopPlace,
    hasExternalAntenna: Boolean,
): MultiCarrierCoverageResult? {
    // Callers get null whenever the engine reports it is not loaded, so they must handle that
    // case.
    if (!MobileCoverageEngine.isLoaded()) return null
    return MobileCoverageEngine.evaluateLocation(
        lat = place.latitude,
        lon = place.longitude,
        carriers = MobileCarrier.entries.toSet(),
        hasExternalAntenna = hasExternalAntenna,
    )
}
