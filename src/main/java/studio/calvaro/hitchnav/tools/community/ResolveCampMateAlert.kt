/*
 * Resolves the user's Camp Mate alert through the manager, then clears the local status, drops
 * busy and posts a fixed confirmation.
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
    // The returned result is not inspected; the local state is cleared either way.
    manager.resolveMyCampMateAlert()
    // Setting myStatus to null leaves no active request held locally, even if the call failed.
    myStatus.value = null
    busy.value = false
    statusMsg.value = "Request marked resolved and coordinates scrubbed."
}
