/*
 * Function that ignores its argument and always returns null, for any item.
 */
package studio.calvaro.hitchnav.tools.map

object ItemsDefaultNullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
