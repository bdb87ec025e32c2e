/*
 * Marks the screen busy while the UHF beacon goes off air, then clears busy and reports being off
 * air.
 */
package studio.calvaro.hitchnav.tools.community

import androidx.compose.runtime.MutableState
import studio.calvaro.hitchnav.core.community.CommunityManager

internal suspend fun goOffAir(
    communityManager: CommunityManager,
    busy: MutableState<Boolean>,
    statusMsg: MutableState<String?>,
) {
    busy.value = true
    communityManager.goOffAirUhf()
    busy.value = false
    statusMsg.value = "You're off air now."
}
