/*
 * Requests and releases Android audio focus for spoken navigation prompts and speech recognition.
 * Both request kinds build one AudioFocusRequest tagged as navigation-guidance speech and differ
 * only in the focus gain. The granted request is kept so that abandonFocus can release it later.
 */
package studio.calvaro.hitchnav.core.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

internal class AndroidCabAudioFocusBackend(context: Context) : CabAudioFocusBackend {
    /**
     * The safe cast yields null when no AudioManager is available; every method then falls back:
     * requests return false, abandon does nothing, and the mode reads MODE_NORMAL.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    private var currentRequest: AudioFocusRequest? = null
    private var currentLegacyListener: AudioManager.OnAudioFocusChangeListener? = null

    override fun requestTtsDuckFocus(onFocusChange: (Int) -> Unit): Boolean {
        return requestInternal(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, onFocusChange)
    }

    override fun requestExclusiveAsrFocus(onFocusChange: (Int) -> Unit): Boolean {
        return requestInternal(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE, onFocusChange)
    }

    override fun abandonFocus() {
        val manager = audioManager ?: return
        val request = currentRequest
        if (request != null) {
            manager.abandonAudioFocusRequest(request)
            // Cleared so that a repeated abandonFocus does nothing until another request is
            // granted.
            currentRequest = null
        }
    }

    override fun currentAudioMode(): Int {
        return audioManager?.mode ?: AudioManager.MODE_NORMAL
    }

    private fun requestInternal(focusGain: Int, onFocusChange: (Int) -> Unit): Boolean {
        val manager = audioManager ?: return false
        // Forwards the system's focus-change code, such as AUDIOFOCUS_LOSS, to the caller's
        // callback unchanged.
        val listener = AudioManager.OnAudioFocusChangeListener { focusChange ->
            onFocusChange(focusChange)
        }
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        val request = AudioFocusRequest.Builder(focusGain)
            .setAudioAttributes(attributes)
            .setOnAudioFocusChangeListener(listener)
            .setWillPauseWhenDucked(false)
            .build()
        val result = manager.requestAudioFocus(request)
        return if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // Only a granted request is stored. A refused request returns false and leaves
            // currentRequest as it was.
            currentRequest = request
            true
        } else {
            false
        }
    }
}
