/*
 * Holds a display label together with the utterance text it stands for.
 */
package studio.calvaro.hitchnav.tools.voicetest

internal data class BrainQuickPrompt(
    val label: String,
    val utterance: String
)
