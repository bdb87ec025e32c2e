/*
 * Produces a lazy-list key by passing the index and its saved trip to key.
 */
package studio.calvaro.hitchnav.tools.trip

class SavedTripKeyFunction(
    private val key: (Int, SavedTripSummary) -> Any,
    private val items: List<SavedTripSummary>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
