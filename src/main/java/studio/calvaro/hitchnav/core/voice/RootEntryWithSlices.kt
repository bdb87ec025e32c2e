/*
 * Pairs a nullable parsed value of any type with string slices keyed by name.
 */
package studio.calvaro.hitchnav.core.voice

internal data class RootEntryWithSlices(
    val parsed: Any?,
    val objectSlices: Map<String, String>
)
