/*
 * Pairs a term with concepts; optional tags default to null, biasing to false and priority to
 * zero.
 */
package studio.calvaro.hitchnav.core.voice

data class RvGlossaryEntry(
    val term: String,
    val concepts: List<String>,
    val poiKind: String? = null,
    val subCategory: String? = null,
    val brand: String? = null,
    val intent: String? = null,
    val biasing: Boolean = false,
    val biasPriority: Int = 0,
    val biasLabel: String? = null,
)
