/*
 * Wind split into crosswind, optional crosswind gust and headwind, in km/h.
 */
package studio.calvaro.hitchnav.core.guardian

data class CrosswindComponents(
    val crosswindSpeedKmh: Double,
    val crosswindGustKmh: Double?,
    val headwindKmh: Double,
)
