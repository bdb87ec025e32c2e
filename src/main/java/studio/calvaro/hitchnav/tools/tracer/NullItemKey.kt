/*
 * Item key selector that ignores its argument and always returns null.
 */
package studio.calvaro.hitchnav.tools.tracer

object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
