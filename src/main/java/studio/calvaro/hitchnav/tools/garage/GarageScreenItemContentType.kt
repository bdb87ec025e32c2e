/*
 * Turns a list index into the content type computed from that item.
 */
package studio.calvaro.hitchnav.tools.garage

class GarageScreenItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
