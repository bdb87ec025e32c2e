/*
 * Maps a list index to the content type computed by contentType for the region at that position.
 */
package studio.calvaro.hitchnav.tools.map

import studio.calvaro.hitchnav.core.data.OfflineRegionUiState

class ItemsDefaultContentTypeLookup(private val contentType: (Any) -> Any?, private val items: List<OfflineRegionUiState>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
