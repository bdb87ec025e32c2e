/*
 * Groups the alert states active at one moment into one immutable value, and copy replaces a
 * single alert while keeping the others.
 */
package studio.calvaro.hitchnav.ui

import studio.calvaro.hitchnav.core.guardian.ActiveSchoolZoneAlert
import studio.calvaro.hitchnav.core.guardian.ActiveSpeedLimitState
import studio.calvaro.hitchnav.core.guardian.ActiveStormWarning
import studio.calvaro.hitchnav.core.guardian.DuskWarningAlert
import studio.calvaro.hitchnav.core.guardian.PassiveClearanceAlert
import studio.calvaro.hitchnav.core.guardian.StateBorderCrossingAlert

/**
 * A default instance has every optional alert null and a fresh default ActiveSpeedLimitState, so
 * the speed-limit state is never null.
 */
data class ShellActiveAlerts(
    val speedLimitState: ActiveSpeedLimitState = ActiveSpeedLimitState(),
    val passiveClearanceAlert: PassiveClearanceAlert? = null,
    val stormWarning: ActiveStormWarning? = null,
    val duskAlert: DuskWarningAlert? = null,
    val stateBorderAlert: StateBorderCrossingAlert? = null,
    val schoolZoneAlert: ActiveSchoolZoneAlert? = null,
)
