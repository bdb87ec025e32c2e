/*
 * Bundles a title and a sentence with the speech priority to use for it.
 */
package studio.calvaro.hitchnav.tools.voicetest

import studio.calvaro.hitchnav.core.voice.SpeechPriority

internal data class QldTestPreset(
    val title: String,
    val priority: SpeechPriority,
    val sentence: String
)
