/*
 * Turns a per-item key function into an index-based lookup over the given list.
 */
package studio.calvaro.hitchnav.tools.garage

/**
 * Resolves the key of the item at an index using the [key] function.
 */
private class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<out Any>
) : Function1<Int, Any> {
    /**
     * An index outside the list throws.
     */
    override fun invoke(index: Int) = key.invoke(items[index])
}
