/*
 * Holds the coverage overlay preferences. By default no overlays are active, the SIM is Telstra
 * and there is no external antenna.
 */
package studio.calvaro.hitchnav.tools.coverage

import studio.calvaro.hitchnav.core.data.MobileCarrier

data class CoverageOverlayPrefsState(
    val activeOverlayCarriers: Set<MobileCarrier> = emptySet(),
    val selectedSimCarriers: Set<MobileCarrier> = setOf(MobileCarrier.TELSTRA),
    val hasExternalAntenna: Boolean = false,
)
