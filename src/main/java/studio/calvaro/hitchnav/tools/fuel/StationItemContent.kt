/*
 * Composable item body for a lazy list: it looks up the ranked station at the given index and
 * shows its price card, with an open action bound to that station.
 */
package studio.calvaro.hitchnav.tools.fuel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import studio.calvaro.hitchnav.core.data.RankedFuelStation

internal class StationItemContent(
    private val items: List<RankedFuelStation>,
    private val onOpenOverride: (RankedFuelStation) -> Unit,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        // The index must be within the list's bounds.
        val station = items[index]
        // Reuse the click lambda while the callback and station stay the same.
        val onOpen = remember(onOpenOverride, station) {
            { onOpenOverride(station) }
        }
        // Tapping the card calls the override callback with this row's station.
        StationPriceCard(station, onOpen)
    }
}
