/*
 * Waits the remaining stage-two time plus 20 ms, then reconciles the audio loop.
 */
package studio.calvaro.hitchnav.core.voice

import kotlinx.coroutines.delay

private suspend fun reconcileAfterStage2Capture(manager: HitchWakeWordManager, rem: Long) {
    delay(rem + 20L)
    manager.reconcileAudioLoop()
}
