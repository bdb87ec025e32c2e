/*
 * Immutable record of one language term, carrying normalized text, a concept id, phonetic and
 * compact keys, and ranking fields.
 */
package studio.calvaro.hitchnav.core.brain

data class BrainTerm(
    val id: Long,
    val lang: String,
    val termNorm: String,
    val conceptId: String,
    val subValue: String?,
    val phoneticStrict: String,
    val phoneticBroad: String,
    val compactStrict: String,
    val compactBroad: String,
    val exactOnly: Boolean,
    val biasPriority: Int,
    val wordCount: Int,
)
