/*
 * Keeps the key function and the list together, so each index call reads the list at the time of
 * the call.
 */
package studio.calvaro.hitchnav.tools.garage

// Maps a lazy list index to the key of the item at that index
class ItemKeyLookup(
	private val key: (Any?) -> Any?,
	private val items: List<Any?>
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? {
		// items.get throws for an index outside 0 until items.size, and with NullItemKey as the
		// key every index yields null.
		return this.key.invoke(this.items.get(index))
	}
}
