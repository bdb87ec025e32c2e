/*
 * Turns a content-type function into an index lookup by applying it to the list item at that
 * index.
 */
package studio.calvaro.hitchnav.ui

/** Maps a lazy-list index to the content type of the item at that index. */
internal class HomeCockpitScreenKtHomeCockpitScreenLambda12_2_0InlinedItemsDefault7(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
