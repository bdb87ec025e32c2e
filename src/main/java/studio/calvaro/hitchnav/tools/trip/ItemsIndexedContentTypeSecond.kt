/*
 * Gives null for every position, yet still reads items[p1], so an out-of-range index throws.
 */
package studio.calvaro.hitchnav.tools.trip

class ItemsIndexedContentTypeSecond(
    private val items: List<PlannedTripStop>,
) : Function1<Int, Any?> {
    // Every item shares the same (null) content type.
    override fun invoke(p1: Int): Any? {
        items[p1]
        return null
    }
}
