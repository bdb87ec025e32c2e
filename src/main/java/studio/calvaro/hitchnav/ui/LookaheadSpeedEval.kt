/*
 * Pairs the upcoming speed-limit alert with any school zone detected ahead; that school zone may
 * be null.
 */
package studio.calvaro.hitchnav.ui

import studio.calvaro.hitchnav.core.guardian.ActiveSchoolZoneAlert
import studio.calvaro.hitchnav.core.guardian.SpeedLookaheadAlert

data class LookaheadSpeedEval(
    val ahead: SpeedLookaheadAlert,
    /** Upcoming school-zone detection. */
    val upcomingSchoolZone: ActiveSchoolZoneAlert?,
)
