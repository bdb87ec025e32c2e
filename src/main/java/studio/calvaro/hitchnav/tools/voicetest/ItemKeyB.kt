/*
 * Looks up items[index] and returns whatever the captured key function yields for it.
 */
package studio.calvaro.hitchnav.tools.voicetest

/** LazyListScope.items key lambda: returns the key for an index. */
internal class ItemKeyB(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
