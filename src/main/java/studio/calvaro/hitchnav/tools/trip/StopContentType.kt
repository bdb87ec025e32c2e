/*
 * Returns a null content type for every stop; an out-of-range index still throws on lookup.
 */
package studio.calvaro.hitchnav.tools.trip

class StopContentType(
    private val items: List<PlannedTripStop>,
) : Function1<Int, Any?> {
    // All stops share the default (null) content type.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
