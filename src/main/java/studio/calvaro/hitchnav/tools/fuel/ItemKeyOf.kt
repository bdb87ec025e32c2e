/*
 * Turns a per-item key lambda into a lookup by position in a fixed list.
 */
package studio.calvaro.hitchnav.tools.fuel

internal class ItemKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * The index must be within the list's bounds, or the list access throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
