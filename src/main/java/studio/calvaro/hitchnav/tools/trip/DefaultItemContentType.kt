/*
 * Supplies a content-type function that returns null for every item.
 */
package studio.calvaro.hitchnav.tools.trip

object DefaultItemContentType : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
