/*
 * Maps a list index to the key computed for that region entry; an out-of-range index throws.
 */
package studio.calvaro.hitchnav.tools.map

import studio.calvaro.hitchnav.core.data.OfflineRegionUiState

class ItemsDefaultKeyLookup(private val key: (Any) -> Any, private val items: List<OfflineRegionUiState>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
