/*
 * Immutable record of one trigger phrase for a universe, with phonetic keys, priority and a
 * prefix-only flag.
 */
package studio.calvaro.hitchnav.core.brain

data class BrainUniverseTrigger(
    val id: Long,
    val lang: String,
    val universe: String,
    val triggerNorm: String,
    val phoneticStrict: String,
    val phoneticBroad: String,
    val priority: Int,
    val isPrefixOnly: Boolean,
    val wordCount: Int,
)
