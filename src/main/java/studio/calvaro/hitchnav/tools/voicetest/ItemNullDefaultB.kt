/*
 * Ignores its argument and returns null for every item given.
 */
package studio.calvaro.hitchnav.tools.voicetest

/** LazyListScope.items default contentType lambda (the `{ null }` branch). */
internal object ItemNullDefaultB : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
