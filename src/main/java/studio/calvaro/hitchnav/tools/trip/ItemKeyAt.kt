/*
 * Turns a per-item key function into a lookup by position in items.
 */
package studio.calvaro.hitchnav.tools.trip

class ItemKeyAt(
    val key: Function1<Any?, Any>,
    val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any = key(items[p1])
}
