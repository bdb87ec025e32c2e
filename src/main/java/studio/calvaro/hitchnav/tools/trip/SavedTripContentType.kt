/*
 * Returns a null content type for every saved trip summary; an out-of-range index still throws on
 * the items lookup.
 */
package studio.calvaro.hitchnav.tools.trip

class SavedTripContentType(
    private val items: List<SavedTripSummary>,
) : Function1<Int, Any?> {
    // All saved trips share the default (null) content type.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
