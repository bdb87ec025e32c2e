/*
 * Turns a per-item content-type lambda into a lookup by position in a fixed list.
 */
package studio.calvaro.hitchnav.tools.fuel

internal class ItemContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * The index must be within the list's bounds; the lambda may return null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
