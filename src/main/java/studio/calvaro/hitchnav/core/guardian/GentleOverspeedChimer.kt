/*
 * Plays a short, quiet beep on the notification stream, then releases the tone generator on the
 * main looper 250 ms later, after the 140 ms tone has ended. Any failure, including one in the
 * release, is swallowed.
 */
package studio.calvaro.hitchnav.core.guardian

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

object GentleOverspeedChimer {
    fun playGentleChime() {
        runCatching {
            val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 55)
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 140)
            Handler(Looper.getMainLooper()).postDelayed({
                runCatching { tone.release() }
            }, 250L)
        }
    }
}
