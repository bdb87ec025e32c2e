/*
 * Returns null for every index but still reads items[p1], so an index out of range throws.
 */
package studio.calvaro.hitchnav.tools.trip

class ItemsIndexedContentTypeFirst(
    private val items: List<PlannedTripStop>,
) : Function1<Int, Any?> {
    // Every item shares the same (null) content type.
    override fun invoke(p1: Int): Any? {
        items[p1]
        return null
    }
}
