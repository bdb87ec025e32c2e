/*
 * Turns an index into a key by applying the key function to items[index].
 */
package studio.calvaro.hitchnav.ui

/** Maps an item index to the key of the item at that index. */
class ItemsKeyLambda14(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
