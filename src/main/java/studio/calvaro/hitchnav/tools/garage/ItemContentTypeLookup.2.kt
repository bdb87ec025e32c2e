/*
 * Turns a per-item content type function into an index-based lookup over the given list.
 */
package studio.calvaro.hitchnav.tools.garage

/**
 * Resolves the content type of the item at an index using the [contentType] function.
 */
private class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<out Any>
) : Function1<Int, Any?> {
    /**
     * The result may be null, and an index outside the list throws.
     */
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
