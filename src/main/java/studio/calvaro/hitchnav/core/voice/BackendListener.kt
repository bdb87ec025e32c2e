/*
 * Callbacks through which a speech backend reports readiness, voice-pack report changes, each
 * utterance's start and end, and loss of audio focus.
 */
package studio.calvaro.hitchnav.core.voice

interface BackendListener {
    fun onBackendReady(report: VoicePackReport)
    fun onVoicePackReportUpdated(report: VoicePackReport)
    fun onUtteranceStarted(utteranceId: String)
    fun onUtteranceFinished(utteranceId: String, interrupted: Boolean, hadError: Boolean)
    fun onAudioFocusLost()
}
