/*
 * Looks up items[index] and returns the captured contentType function's result for that element.
 */
package studio.calvaro.hitchnav.tools.voicetest

/** LazyListScope.items contentType lambda: returns the content type for an index. */
internal class ItemContentTypeB(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
