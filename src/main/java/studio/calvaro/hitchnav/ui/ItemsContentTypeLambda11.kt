/*
 * Turns an index into a content type by applying contentType to items[index]; the result may be
 * null.
 */
package studio.calvaro.hitchnav.ui

/** Maps an item index to the content type of the item at that index. */
class ItemsContentTypeLambda11(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
