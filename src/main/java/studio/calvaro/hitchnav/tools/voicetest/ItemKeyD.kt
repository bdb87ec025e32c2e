/*
 * Resolves an index to a key: items[index] is read, then passed to key.
 */
package studio.calvaro.hitchnav.tools.voicetest

/** LazyListScope.items(items, key, contentType, ...) key lambda. */
internal class ItemKeyD(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
