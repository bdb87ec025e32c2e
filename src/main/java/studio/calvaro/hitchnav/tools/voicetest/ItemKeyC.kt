/*
 * Applies the captured key function to the element at the given index.
 */
package studio.calvaro.hitchnav.tools.voicetest

/** LazyListScope.items key lambda. */
internal class ItemKeyC(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
