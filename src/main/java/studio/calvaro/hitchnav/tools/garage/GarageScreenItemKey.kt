/*
 * Turns a list index into the key computed from that item.
 */
package studio.calvaro.hitchnav.tools.garage

class GarageScreenItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
