/*
 * Builds each list key from key(index, items[index]); an index outside items throws on the list
 * read.
 */
package studio.calvaro.hitchnav.tools.trip

class ItemsIndexedKeySecond(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<PlannedTripStop>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
