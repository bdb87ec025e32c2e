/*
 * Renders the row for one offline region: it reads the region at the given index and passes it to
 * RegionPackCard with four callbacks that close over that item.
 */
package studio.calvaro.hitchnav.tools.map

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import studio.calvaro.hitchnav.core.data.OfflineRegionUiState

class ItemsDefaultItemContent(
    private val items: List<OfflineRegionUiState>,
    private val onDownloadOrResume: (OfflineRegionUiState) -> Unit,
    private val onPause: (String) -> Unit,
    private val onUpdateRegion: (String) -> Unit,
    private val onDeleteRegion: (String) -> Unit,
) {
    // Row content for one offline region pack in the lazy list.
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Pause, update and delete report only the region's id, while download-or-resume hands
        // over the whole UI state.
        RegionPackCard(
            item,
            { onDownloadOrResume(item) },
            { onPause(item.region.id) },
            { onUpdateRegion(item.region.id) },
            { onDeleteRegion(item.region.id) },
        )
    }
}
