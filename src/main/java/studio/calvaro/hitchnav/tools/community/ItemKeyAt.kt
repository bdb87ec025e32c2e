/*
 * Turns a list position into a key by reading items at that index and applying key to it. An
 * out-of-range index throws.
 */
package studio.calvaro.hitchnav.tools.community

import kotlin.jvm.functions.Function1

class ItemKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {

        val index = p1
        val msg = items[index]


        return key(msg)
    }
}
