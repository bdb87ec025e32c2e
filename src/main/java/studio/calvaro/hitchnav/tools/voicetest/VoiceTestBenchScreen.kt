/*
 * Two suspend routines send scripted utterances at different SpeechPriority levels into a
 * HitchSpeechQueue to exercise its ordering. Because both call delay, they must run inside a
 * coroutine.
 */
package studio.calvaro.hitchnav.tools.voicetest

import kotlinx.coroutines.delay
import studio.calvaro.hitchnav.core.voice.HitchSpeechQueue
import studio.calvaro.hitchnav.core.voice.SpeechPriority

private suspend fun speakRestAreaThenCriticalAlert(
    speechQueue: HitchSpeechQueue
) {
    speechQueue.speak(
        "Advisory update. Rest area ahead near Wanggoolba Creek has shady parking, picnic tables, and patchy mobile reception. Keep checking your caravan mirrors on the rough stretch past Goondi and Yaamba.",
        SpeechPriority.ADVISORY
    )
    // The critical alert is issued 1.6 seconds after the long advisory is handed to the queue.
    delay(1_600L)
    speechQueue.speak(
        "Critical alert! Water over road ahead near Currumbin.",
        SpeechPriority.CRITICAL
    )
}

private suspend fun speakQueuedPriorityCheck(
    speechQueue: HitchSpeechQueue
) {
    speechQueue.speak(
        "Critical check starting. Next two alerts are queued by priority.",
        SpeechPriority.CRITICAL
    )
    // After a 150 ms pause, the advisory and the navigation requests go in back to back, with the
    // advisory submitted first.
    delay(150L)
    speechQueue.speak(
        "Advisory queued first: rest stop open near Boongary.",
        SpeechPriority.ADVISORY
    )
    // Submitted last, but its text expects it to be spoken before the advisory, which is the
    // priority ordering under test.
    speechQueue.speak(
        "Navigation queued second, should speak before advisory: turn left at Jandowae.",
        SpeechPriority.NAVIGATION
    )
}
