/*
 * Immutable record of one alert at coarse position, with its claim counts. The timestamps are kept
 * as plain strings and are not parsed here.
 */
package studio.calvaro.hitchnav.core.community

data class CampMateCoarseAlert(
    val alertId: String,
    val alertType: CampMateAlertType,
    val geohash4: String,
    val approxArea: String,
    val coarseLat: Double,
    val coarseLon: Double,
    val uhfChannel: Int?,
    val claimsCount: Int,
    val maxClaims: Int,
    val createdAt: String,
    val expiresAt: String,
)
