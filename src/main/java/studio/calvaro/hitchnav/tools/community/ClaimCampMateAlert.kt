/*
 * Claims a coarse alert by its id, storing the returned details on success or the failure's
 * message otherwise, with busy true during the call.
 */
package studio.calvaro.hitchnav.tools.community

import androidx.compose.runtime.MutableState
import studio.calvaro.hitchnav.core.community.CampMateClaimedDetails
import studio.calvaro.hitchnav.core.community.CampMateCoarseAlert
import studio.calvaro.hitchnav.core.community.CommunityManager

suspend fun claimCampMateAlert(
    manager: CommunityManager,
    alert: CampMateCoarseAlert,
    busy: MutableState<Boolean>,
    claimedDetails: MutableState<CampMateClaimedDetails?>,
    statusMsg: MutableState<String?>
) {
    busy.value = true
    manager.claimCampMateAlert(alert.alertId)
        .onSuccess { claimedDetails.value = it }
        .onFailure { statusMsg.value = it.message }
    busy.value = false
}
