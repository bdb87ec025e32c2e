/*
 * Produces a lazy-list key by passing the index and its stop to key.
 */
package studio.calvaro.hitchnav.tools.trip

class StopKeyFunction(
    private val key: (Int, PlannedTripStop) -> Any,
    private val items: List<PlannedTripStop>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
