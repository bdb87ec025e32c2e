/*
 * Maps every item to a null key, whatever the input, null included.
 */
package studio.calvaro.hitchnav.tools.community

import kotlin.jvm.functions.Function1

object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
