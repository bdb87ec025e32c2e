/*
 * Bundles the original and spoken text with the PronunciationMatch pairs that relate them.
 */
package studio.calvaro.hitchnav.core.voice

data class PronunciationResult(val originalText: String, val spokenText: String, val matches: List<PronunciationMatch>)
