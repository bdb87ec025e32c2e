/*
 * Named town with state and coordinates; popRank defaults to zero.
 */
package studio.calvaro.hitchnav.core.dialogue

data class TownCandidate(
    val name: String,
    val state: String,
    val lat: Double,
    val lon: Double,
    val popRank: Int = 0,
)
