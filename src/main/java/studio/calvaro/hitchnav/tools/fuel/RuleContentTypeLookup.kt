/*
 * Turns a per-item contentType function into an index lookup; the result may be null.
 */
package studio.calvaro.hitchnav.tools.fuel

/** Liefert den contentType des Elements an der gegebenen Listenposition. */
class RuleContentTypeLookup<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
