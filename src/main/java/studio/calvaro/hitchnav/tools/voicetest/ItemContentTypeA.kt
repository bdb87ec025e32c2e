package studio.calvaro.hitchnav.tools.voicetest

/** LazyListScope.items contentType lambda: returns the content type for an index. */
internal class ItemContentTypeA(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
