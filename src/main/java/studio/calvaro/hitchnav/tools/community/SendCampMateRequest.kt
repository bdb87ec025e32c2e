/*
 * Sends a Camp Mate request built from the current fix, the chosen alert type and the phone
 * choice, keeping busy true during the call and posting the outcome to statusMsg.
 */
package studio.calvaro.hitchnav.tools.community

import androidx.compose.runtime.MutableState
import studio.calvaro.hitchnav.core.community.CampMateAlertType
import studio.calvaro.hitchnav.core.community.CommunityManager
import studio.calvaro.hitchnav.core.location.GpsFrame

suspend fun sendCampMateRequest(
    manager: CommunityManager,
    fix: GpsFrame,
    rigSummary: String,
    busy: MutableState<Boolean>,
    statusMsg: MutableState<String?>,
    selectedType: MutableState<CampMateAlertType>,
    includePhone: MutableState<Boolean>
) {
    busy.value = true
    // This is cleared first so that a message from an earlier action isn't shown while sending.
    statusMsg.value = null
    manager.createCampMateRequest(
        selectedType.value,
        fix.latitude,
        fix.longitude,
        "Regional Australia",
        rigSummary,
        includePhone.value
    ).onSuccess {
        statusMsg.value = "Request sent to nearby Camp Mates."
    }.onFailure {
        // If the failure has no message, a fixed text is shown instead.
        statusMsg.value = it.message ?: "Could not send request."
    }
    busy.value = false
}
