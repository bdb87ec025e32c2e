/*
 * Passes false to stage2CaptureHook, then clears the hasPartial flag in the console state.
 */
package studio.calvaro.hitchnav.core.voice

import kotlinx.coroutines.flow.update

internal fun HitchVoiceConsoleController.publishAndSpeakEnqueued() {
    stage2CaptureHook(false)
    _state.update { it.copy(hasPartial = false) }
}
