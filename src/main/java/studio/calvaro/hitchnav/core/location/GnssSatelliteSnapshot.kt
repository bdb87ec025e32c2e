/*
 * Holds how many GNSS satellites a fix uses and how many are in view, both defaulting to zero.
 */
package studio.calvaro.hitchnav.core.location

data class GnssSatelliteSnapshot(
    val satellitesUsed: Int = 0,
    val satellitesInView: Int = 0
)
