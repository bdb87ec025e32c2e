package studio.calvaro.hitchnav.core.guardian

import studio.calvaro.hitchnav.tools.nav.ClearanceBridgeHazard

/** A clearance hazard ahead that is breached — for passive Drive-mode warnings. */
data class PassiveClearanceAlert(
    val hazard: ClearanceBridgeHazard,
    val distanceMeters: Double,
    val isHeightBreach: Boolean,
    val isLengthBreach: Boolean,
    val headline: String,
    val detail: String,
    val spokenMessage: String,
)
