/*
 * Lists the five phases that a voice console state can report.
 */
package studio.calvaro.hitchnav.core.voice

enum class VoiceConsolePhase {
    IDLE,
    LISTENING,
    THINKING,
    RESPONDING,
    ERROR
}
