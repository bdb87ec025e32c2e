/*
 * Applies the captured contentType function to the element at the given index of items.
 */
package studio.calvaro.hitchnav.tools.voicetest

/** LazyListScope.items contentType lambda. */
internal class ItemContentTypeC(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
