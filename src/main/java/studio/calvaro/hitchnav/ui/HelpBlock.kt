/*
 * One typed block of help text, with a number defaulting to zero.
 */
package studio.calvaro.hitchnav.ui

internal data class HelpBlock(
    val type: HelpBlockType,
    val text: String,
    val number: Int = 0
)
