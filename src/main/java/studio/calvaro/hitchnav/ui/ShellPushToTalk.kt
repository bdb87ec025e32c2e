/*
 * Packages pushToTalk as a no-argument callback that captures the context, the voice controller,
 * the microphone permission launcher and the pending wake-enable flag. Each call forwards them in
 * that order. The flag is passed as a MutableState, so pushToTalk can change it for other readers.
 */
package studio.calvaro.hitchnav.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import studio.calvaro.hitchnav.core.voice.HitchVoiceConsoleController

internal class ShellPushToTalk(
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
