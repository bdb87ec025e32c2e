/*
 * Resolves the user's Camp Mate alert through the manager. On success it clears the local status
 * and posts a fixed confirmation; on failure the request stays open and the failure's message is
 * posted instead. Busy is dropped either way.
 */
package studio.calvaro.hitchnav.tools.community

import androidx.compose.runtime.MutableState
import studio.calvaro.hitchnav.core.community.CampMateMyStatus
import studio.calvaro.hitchnav.core.community.CommunityManager

suspend fun resolveCampMateAlert(
    manager: CommunityManager,
    busy: MutableState<Boolean>,
    myStatus: MutableState<CampMateMyStatus?>,
    statusMsg: MutableState<String?>
) {
    busy.value = true
    manager.resolveMyCampMateAlert().onSuccess {
        // Setting myStatus to null leaves no active request held locally.
        myStatus.value = null
        statusMsg.value = "Request marked resolved and coordinates scrubbed."
    }.onFailure {
        statusMsg.value = it.message ?: "Could not mark the request resolved."
    }
    busy.value = false
}
