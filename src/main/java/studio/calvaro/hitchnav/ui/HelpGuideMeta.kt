/*
 * Immutable value holding an id, title and purpose string; equality compares all three.
 */
package studio.calvaro.hitchnav.ui

data class HelpGuideMeta(
    val id: String,
    val title: String,
    val purpose: String,
)
