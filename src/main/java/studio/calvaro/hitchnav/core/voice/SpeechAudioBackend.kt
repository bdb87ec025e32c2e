/*
 * Contract for platform speech output: utterances spoken by id with optional flushing, one
 * nullable listener, and explicit navigation audio focus control.
 */
package studio.calvaro.hitchnav.core.voice

/** Platform speech output backend, including navigation audio focus. */
interface SpeechAudioBackend {
    fun initialize()
    fun speak(utteranceId: String, text: String, flush: Boolean): Boolean
    fun stop()
    fun refreshVoicePackCheck()
    fun setListener(listener: BackendListener?)
    fun abandonNavigationAudioFocus()
    fun requestNavigationAudioFocus(): Boolean
    /**
     * The default does nothing, so implementers may ignore prosody.
     */
    fun setProsody(speechRate: Float, pitch: Float) {}
    fun shutdown()
}
