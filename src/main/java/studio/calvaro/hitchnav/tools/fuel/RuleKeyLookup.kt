/*
 * Turns a per-item key function into an index-to-key lookup over a fixed list.
 */
package studio.calvaro.hitchnav.tools.fuel

/** Liefert den Schlüssel des Elements an der gegebenen Listenposition. */
class RuleKeyLookup<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
