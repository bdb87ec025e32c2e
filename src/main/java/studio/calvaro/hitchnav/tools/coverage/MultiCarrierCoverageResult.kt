package studio.calvaro.hitchnav.tools.coverage

import studio.calvaro.hitchnav.core.data.MobileCarrier

/**
 * Multi-carrier coverage evaluation result
 */
data class MultiCarrierCoverageResult(
    val perCarrier: Map<MobileCarrier, SignalTier>,
    val anyConnected: Boolean,
    val allConnected: Boolean,
    val isTotalBlackSpot: Boolean,
    val summaryText: String,
)
