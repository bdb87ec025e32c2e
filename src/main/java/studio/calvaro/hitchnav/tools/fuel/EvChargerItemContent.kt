/*
 * Composable item body for a lazy list: it draws the EV charger card for the record at the given
 * index.
 */
package studio.calvaro.hitchnav.tools.fuel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import studio.calvaro.hitchnav.core.data.EvChargerRecord

internal class EvChargerItemContent(
    private val items: List<EvChargerRecord>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        // The index must be within the list's bounds; the lazy item scope is not used.
        val charger = items[index]
        EvChargerCard(charger)
    }
}
