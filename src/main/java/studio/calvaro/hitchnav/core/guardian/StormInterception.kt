/*
 * Immutable value holder for one storm interception record, passed around as plain fields.
 */
package studio.calvaro.hitchnav.core.guardian

/**
 * As a data class, equality, hashCode and copy() cover every constructor property.
 */
data class StormInterception(
    val stormId: String,
    val tier: String,
    val maxRank: Int,
    val leadMinutes: Int,
    val distanceKm: Double,
    val interceptLat: Double,
    val interceptLon: Double,
    val confidence: String,
    val isQuasiStationary: Boolean
)
