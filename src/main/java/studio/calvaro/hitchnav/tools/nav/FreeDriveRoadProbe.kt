/*
 * Free-drive road reading; either value may be null and both default to null.
 */
package studio.calvaro.hitchnav.tools.nav

data class FreeDriveRoadProbe(
    val speedLimitKmh: Int? = null,
    val roadBearingDeg: Double? = null,
)
