/*
 * Holds one control phrase per language with strict and broad phonetic keys.
 */
package studio.calvaro.hitchnav.core.brain

data class BrainControl(
    val id: Long,
    val lang: String,
    val phraseNorm: String,
    val controlType: String,
    val phoneticStrict: String,
    val phoneticBroad: String
)
