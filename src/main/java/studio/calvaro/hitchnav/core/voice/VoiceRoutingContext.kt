/*
 * Routing flags and an optional user position; every field defaults to false or null, so callers
 * set only what applies.
 */
package studio.calvaro.hitchnav.core.voice

data class VoiceRoutingContext(
    val isWalkaroundActive: Boolean = false,
    val hasPendingDetour: Boolean = false,
    val hasRunaboutInGarage: Boolean = false,
    val hasMotorhomeInGarage: Boolean = false,
    val userLat: Double? = null,
    val userLon: Double? = null
)
