/*
 * Waits the remaining time plus 20 ms, then reconciles the manager's audio loop.
 */
package studio.calvaro.hitchnav.core.voice

import kotlinx.coroutines.delay

private suspend fun reconcileAfterTtsChange(manager: HitchWakeWordManager, remaining: Long) {
    delay(remaining + 20L)
    manager.reconcileAudioLoop()
}
