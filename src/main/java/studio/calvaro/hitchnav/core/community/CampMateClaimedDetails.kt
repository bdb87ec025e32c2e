/*
 * Immutable record of one alert's detailed fields. Only the channel, phone and exact coordinates
 * may be null.
 */
package studio.calvaro.hitchnav.core.community

data class CampMateClaimedDetails(
    val alertId: String,
    val alertType: CampMateAlertType,
    val approxArea: String,
    val handle: String,
    val rigSummary: String,
    val uhfChannel: Int?,
    val contactPhone: String?,
    val soloPrivacyLock: Boolean,
    val exactLat: Double?,
    val exactLon: Double?,
)
