/*
 * Same shape as ShellTapNavMicStatus: a function object that captures the context, the microphone
 * permission launcher, the voice controller, the wake-word manager and three state holders, then
 * forwards them to onTapNavMicStatus in identical order on each call. Because the state is passed
 * as holders, the handler reads the latest voice and wake-word state at tap time.
 */
package studio.calvaro.hitchnav.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import studio.calvaro.hitchnav.core.voice.HitchVoiceConsoleController
import studio.calvaro.hitchnav.core.voice.HitchWakeWordManager
import studio.calvaro.hitchnav.core.voice.VoiceConsoleState
import studio.calvaro.hitchnav.core.voice.WakeWordUiState

/**
 * Usable as a plain () -> Unit callback.
 */
internal class ShellTapNavMicStatusAlt(
    private val context: Context,
    private val micPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val controller: HitchVoiceConsoleController,
    private val wakeWordManager: HitchWakeWordManager,
    private val pendingMicEnableForWake: MutableState<Boolean>,
    private val voice: State<VoiceConsoleState>,
    private val wakeWordState: State<WakeWordUiState>,
) : () -> Unit {
    override fun invoke() {
        onTapNavMicStatus(
            context,
            micPermission,
            controller,
            wakeWordManager,
            pendingMicEnableForWake,
            voice,
            wakeWordState,
        )
    }
}
