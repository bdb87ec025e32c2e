/*
 * Returns null whatever item is passed, giving every item the same content type.
 */
package studio.calvaro.hitchnav.tools.voicetest

/** LazyListScope.items(items, key, contentType = { null }, content) default contentType lambda. */
internal object ItemNullDefaultC : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
