/*
 * Turns a list position into a content type by applying contentType to items at that index; the
 * result may be null. An out-of-range index throws.
 */
package studio.calvaro.hitchnav.tools.community

import kotlin.jvm.functions.Function1

class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {

        val index = p1
        val msg = items[index]

        return contentType(msg)
    }
}
