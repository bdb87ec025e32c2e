/*
 * Turns an index into the key of the camp stop at that index, using a fixed list.
 */
package studio.calvaro.hitchnav.tools.camps

internal class CampStopItemKeyAt(
    private val key: (item: CampStopPlace) -> Any,
    private val items: List<CampStopPlace>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any = key(items[index])
}
