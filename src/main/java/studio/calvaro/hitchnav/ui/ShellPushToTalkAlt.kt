/*
 * Identical forwarding to pushToTalk as ShellPushToTalk: the context, controller, permission
 * launcher and pending wake-enable holder are captured once. They are passed on each call, the
 * holder as MutableState, so pushToTalk can update the shared flag in place.
 */
package studio.calvaro.hitchnav.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import studio.calvaro.hitchnav.core.voice.HitchVoiceConsoleController

internal class ShellPushToTalkAlt(
    private val context: Context,
    private val controller: HitchVoiceConsoleController,
    private val micPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingMicEnableForWake: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        pushToTalk(
            context,
            controller,
            micPermission,
            pendingMicEnableForWake,
        )
    }
}
