/*
 * Performs the same index-to-item adaptation as ItemKeyLookup, but for a content type function
 * instead of a key.
 */
package studio.calvaro.hitchnav.tools.garage

// Maps a lazy list index to the content type of the item at that index
class ItemContentTypeLookup(
	private val contentType: (Any?) -> Any?,
	private val items: List<Any?>
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? {
		// An index outside the list throws from items.get, and the content type function receives
		// the item, which may be null.
		return this.contentType.invoke(this.items.get(index))
	}
}
