/*
 * Holds one concept record whose category list comes from comma-separated text.
 */
package studio.calvaro.hitchnav.core.brain

data class BrainConcept(
    val conceptId: String,
    val domain: String,
    val hardWallGroup: String,
    val fallbackConceptId: String?,
    val poiCategoriesCsv: String,
    val confirmByDefault: Boolean
) {
    /**
     * Recomputed on each read: " a, ,b" gives [a, b].
     */
    val poiCategories: List<String>
        get() = poiCategoriesCsv.split(',').map { it.trim() }.filter { it.isNotEmpty() }
}
