/*
 * Releases the tone generator after 220 ms and ignores any failure thrown by release.
 */
package studio.calvaro.hitchnav.core.voice

import android.media.ToneGenerator
import kotlinx.coroutines.delay

private suspend fun releaseWakeChimeAfterDelay(tone: ToneGenerator) {
    delay(220L)
    runCatching { tone.release() }
}
