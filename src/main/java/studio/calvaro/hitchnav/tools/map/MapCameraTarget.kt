/*
 * Camera destination produced by MapCameraFollowHelper.
 */
package studio.calvaro.hitchnav.tools.map

data class MapCameraTarget(
    val lat: Double,
    val lon: Double,
    val zoom: Double,
    /** True when this target centres on the first GPS fix. */
    val isFirstFix: Boolean,
)
