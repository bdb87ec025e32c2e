/*
 * Shares the user's exact pin through the manager, keeping busy true during the call and posting
 * either a success text or the failure's message to statusMsg.
 */
package studio.calvaro.hitchnav.tools.community

import androidx.compose.runtime.MutableState
import studio.calvaro.hitchnav.core.community.CommunityManager

suspend fun shareExactPin(
    manager: CommunityManager,
    busy: MutableState<Boolean>,
    statusMsg: MutableState<String?>
) {
    busy.value = true
    manager.shareMyExactCampMatePin().onSuccess {
        statusMsg.value = "Exact GPS pin unlocked for claimed helpers."
    }.onFailure {
        statusMsg.value = it.message ?: "Could not share exact GPS pin."
    }
    busy.value = false
}
