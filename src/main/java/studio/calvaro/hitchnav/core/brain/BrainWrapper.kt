/*
 * One filler or command wrapper phrase from the brain database ("take me to", "um", "please"),
 * with the universe or action it maps to when it has one.
 */
package studio.calvaro.hitchnav.core.brain

data class BrainWrapper(
    val id: Long,
    val lang: String,
    val wrapperNorm: String,
    val wrapperType: String,
    val mapsTo: String?,
    val wordCount: Int,
)
