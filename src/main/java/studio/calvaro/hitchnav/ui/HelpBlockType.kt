/*
 * The kinds of help block, from title down to bullet and numbered items.
 */
package studio.calvaro.hitchnav.ui

internal enum class HelpBlockType {
    TITLE,
    HEADING,
    PARAGRAPH,
    BULLET,
    NUMBER
}
