/*
 * Outcomes a voice-pack check reports, from in-progress checking to ready, fallback, missing pack
 * or engine error.
 */
package studio.calvaro.hitchnav.core.voice

enum class VoicePackStatus {
    CHECKING,
    VOICE_II_READY,
    LOCAL_AU_FALLBACK,
    MISSING_OFFLINE_AU_PACK,
    ENGINE_ERROR
}
