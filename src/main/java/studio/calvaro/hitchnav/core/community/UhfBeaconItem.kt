/*
 * Beacon entry holding a handle, UHF channel, preset status, geohash5 area, and update and expiry
 * timestamps kept as strings.
 */
package studio.calvaro.hitchnav.core.community

data class UhfBeaconItem(
    val beaconId: String,
    val geohash5: String,
    val handle: String,
    val uhfChannel: Int,
    val preset: UhfPresetStatus,
    val updatedAt: String,
    val expiresAt: String
)
