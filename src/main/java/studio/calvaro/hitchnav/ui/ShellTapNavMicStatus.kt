/*
 * Wraps the mic-status tap handler as a reusable function object. It holds the context, the
 * microphone permission launcher, the voice controller, the wake-word manager and three Compose
 * state holders, and hands all of them to onTapNavMicStatus on every call. Passing the holders
 * rather than their values lets each tap read the current state.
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
 * Implementing () -> Unit lets an instance stand wherever a no-argument click callback is
 * expected.
 */
internal class ShellTapNavMicStatus(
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
