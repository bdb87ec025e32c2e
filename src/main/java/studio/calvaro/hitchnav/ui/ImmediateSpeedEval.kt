/*
 * Holds one fix's speed evaluation: the in-force limit, whether to chime, the road name and any
 * active school zone.
 */
package studio.calvaro.hitchnav.ui

import studio.calvaro.hitchnav.core.guardian.ActiveSchoolZoneAlert

data class ImmediateSpeedEval(
    val limit: Int?,
    val chime: Boolean,
    val road: String,
    /** Currently-active school zone at the fix, if any. */
    val currentSchoolZone: ActiveSchoolZoneAlert?,
)
