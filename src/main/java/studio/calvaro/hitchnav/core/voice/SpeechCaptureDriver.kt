/*
 * Contract for platform speech capture, delivering a list of result strings or an integer error
 * through callbacks.
 */
package studio.calvaro.hitchnav.core.voice

/** Platform speech capture. */
interface SpeechCaptureDriver {
    fun startListening(onResults: (List<String>) -> Unit, onError: (Int) -> Unit): Boolean
    fun stopListening()
    fun destroy()
    fun isAvailable(): Boolean
}
