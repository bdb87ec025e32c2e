/*
 * Turns a per-item content-type function into a lookup by position in items.
 */
package studio.calvaro.hitchnav.tools.trip

class ItemContentTypeAt(
    val contentType: Function1<Any?, Any?>,
    val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
