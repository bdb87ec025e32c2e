/*
 * Puts the user's UHF beacon on air at the current GPS fix with the selected preset, then reloads
 * nearby beacons from the same position. The busy flag covers both network calls.
 */
package studio.calvaro.hitchnav.tools.community

import androidx.compose.runtime.MutableState
import studio.calvaro.hitchnav.core.community.CommunityManager
import studio.calvaro.hitchnav.core.community.CommunitySettingsState
import studio.calvaro.hitchnav.core.community.UhfBeaconItem
import studio.calvaro.hitchnav.core.community.UhfPresetStatus
import studio.calvaro.hitchnav.core.location.GpsFrame

internal suspend fun goOnAir(
    communityManager: CommunityManager,
    fix: GpsFrame,
    busy: MutableState<Boolean>,
    statusMsg: MutableState<String?>,
    selectedPreset: MutableState<UhfPresetStatus>,
    state: CommunitySettingsState,
    nearby: MutableState<List<UhfBeaconItem>>,
) {
    busy.value = true
    // Clears any earlier message so old text is not shown while the request runs.
    statusMsg.value = null
    val result = communityManager.goOnAirUhf(
        fix.latitude,
        fix.longitude,
        selectedPreset.value,
    )
    if (result.isSuccess) {
        // The channel comes from the community settings state, not from the selected preset.
        statusMsg.value = "You're on air on Ch ${state.campYarnChannel} for 4 hours."
        val nearbyResult = communityManager.loadNearbyUhfBeacons(
            fix.latitude,
            fix.longitude,
        )
        // If loading nearby beacons fails, the message still shows success and the previous nearby
        // list is kept.
        if (nearbyResult.isSuccess) {
            nearby.value = nearbyResult.getOrThrow()
        }
    } else {
        // An error with no message falls back to the generic text.
        result.exceptionOrNull()?.let { err ->
            statusMsg.value = err.message ?: "Could not go on air."
        }
    }
    busy.value = false
}
