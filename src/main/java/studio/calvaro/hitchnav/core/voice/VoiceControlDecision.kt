/*
 * Three-way outcome of a voice control decision: yes, no, or neither.
 */
package studio.calvaro.hitchnav.core.voice

enum class VoiceControlDecision {
    AFFIRMATIVE,
    NEGATIVE,
    NONE
}
