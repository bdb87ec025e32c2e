/*
 * Resolves an index to a content type by reading items[index] and passing it to contentType.
 */
package studio.calvaro.hitchnav.tools.voicetest

/** LazyListScope.items(items, key, contentType, itemContent) contentType lambda. */
internal class ItemContentTypeD(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
