/*
 * Waits 140 ms, then releases the given ToneGenerator, ignoring any error that release throws.
 */
package studio.calvaro.hitchnav.core.voice

import android.media.ToneGenerator

import kotlinx.coroutines.delay

internal suspend fun releaseToneAfterDelay(tone: ToneGenerator) {
    delay(140)
    try {
        tone.release()
    } catch (e: Throwable) {
    }
}
