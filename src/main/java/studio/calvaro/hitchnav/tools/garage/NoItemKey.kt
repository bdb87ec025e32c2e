/*
 * Holds a content-type function that returns null for any item.
 */
package studio.calvaro.hitchnav.tools.garage

internal object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
