/*
 * Turns a flow of alert strings into speech by sending each value through enqueueAlertOnce with a
 * shared timestamp map.
 */
package studio.calvaro.hitchnav.ui

import kotlinx.coroutines.flow.FlowCollector
import studio.calvaro.hitchnav.core.voice.HitchSpeechQueue
import studio.calvaro.hitchnav.core.voice.SpeechPriority

internal class SpokenAlertCollector(
    private val spokenAlertTimestamps: HashMap<String, Long>,
    private val speechQueue: HitchSpeechQueue,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Every value gets ambient priority, the "guardian" source and a 300_000 ms (five-minute)
        // cooldown.
        enqueueAlertOnce(
            tracker = spokenAlertTimestamps,
            speechQueue = speechQueue,
            message = value,
            priority = SpeechPriority.AMBIENT,
            dedupeScope = "guardian",
            dedupeWindowMillis = 300_000L,
        )
    }
}
