/*
 * Caution, high and severe wind limits in km/h, given separately for gusts and sustained wind.
 */
package studio.calvaro.hitchnav.core.guardian

data class RigWindThresholds(
    val gustCautionKmh: Double,
    val gustHighKmh: Double,
    val gustSevereKmh: Double,
    val sustainedCautionKmh: Double,
    val sustainedHighKmh: Double,
    val sustainedSevereKmh: Double,
)
