/*
 * As each speech-queue state arrives, passes its speaking flag on to the wake-word manager.
 */
package studio.calvaro.hitchnav.core.voice

import kotlinx.coroutines.flow.FlowCollector

private class TtsSpeakingCollector(
    private val manager: HitchWakeWordManager,
) : FlowCollector<SpeechQueueState> {
    override suspend fun emit(value: SpeechQueueState) {
        manager.onTtsSpeakingChanged(value.isSpeaking)
    }
}
